/*
 * Hosts a radio playlist screen: a RecyclerView of tracks, transport buttons, a time readout and
 * dialogs for track info and permissions. onStart binds AudioService and AudioCacheService and
 * registers local receivers for playback broadcasts and for Radio91519_PlaylistManager broadcasts,
 * and onStop undoes all of it. The playlist is either built at once from resource arrays or loaded
 * or expanded by the manager service, which answers with a broadcast that replaces the playlist
 * field. Both refreshList and onServiceConnected read and clear autoPlayTrack and autoPlayPending,
 * so whichever first sees both a playlist and a bound service does the autoplay. Row context menus
 * encode the action in the group id and the row position in the item id.
 */
package net.mivorio.dev278432.app406510;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio91519 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  /**
   * Receives AudioService broadcasts and mirrors them in the title, time text, seek bar,
   * play/pause buttons and blinking time display.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      AudioService.PlaybackState state;
      RecyclerView.Adapter adapter;
      String action = intent.getAction();
      // Checked before the action is looked at, so state, position, text and error broadcasts are
      // all dropped while the service is on another playlist or is unbound.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for a name that is not a PlaybackState
        // constant and NullPointerException when the extra is missing.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A track is about to start, so the pause button is shown and the seek bar and time are
          // reset to zero before any position broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // The title is cleared only when it shows something other than the no_track text, so a
          // "no track" message stays visible after a stop.
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null  &&  ! statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          default:
            break;
        }
        // Each state change redraws the whole list so the row for the current track can show its
        // new state.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. While the service is stopped and the
        // title holds anything other than no_track, the incoming text is replaced by an empty
        // string, so setTitleText blanks the title.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null  &&  ! statusText.equals(getString(R.string.no_track))) {
            // Keep the current status message while stopped
            nowPlaying = "";
          }
        }
        setTitleText(nowPlaying);
      } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        // A missing error message leaves the title as it was.
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Walks the playlist off the UI thread to bring AudioCacheService entries in line with the cache
   * files on disk and with what the player is doing. doInBackground returns a Boolean telling
   * whether any entry changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * doInBackground dereferences this without a null check, so it has to be assigned before
     * execute.
     */
    Radio91519 activity;
    @Override
    protected final void onCancelled()
    {
    }
    @Override
    protected final Object doInBackground(Object[] args)
    {
      // Becomes true when an entry is updated in a way the list needs to redraw; queueing a
      // download alone leaves it false.
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null  &&  activity.cacheService != null) {
        // Both conditions are read once per run, so a storage or network change during the loop is
        // seen only on the next run.
        boolean allowCache = NetworkState.isStorageAvailable();
        boolean allowDownload = NetworkState.isDownloadAllowed();
        AudioItem currentItem;
        boolean onPlaylist;
        if (activity.audioService != null) {
          // When the service is on another playlist, the current item is AudioItem.empty() and
          // onPlaylist stays false, so no row is treated as the one being played.
          onPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          if (onPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int size = activity.playlist.size();
          // Cancelling stops the loop between items and returns whatever has changed so far.
          for (int i = 0; i < size  &&  ! isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)  continue;
            String uriString = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (activity.cacheService.isTracked(uriString)) {
              CacheItem info = activity.cacheService.getCacheItem(uriString);
              CacheItem.CacheState state;
              // An entry flagged as cached whose file is gone, or whose storage is not available,
              // has its flag cleared so the row stops showing it as cached.
              if (info.cached) {
                boolean isCached = allowCache  &&  activity.isCacheFileAvailable(info.fileName);
                if (! isCached) {
                  activity.cacheService.setItemFlag(uriString, false);
                  changed = true;
                }
              } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                // A finished download not yet flagged is flagged when its file can be read;
                // otherwise its state goes back to NONE so it can be queued again. Either way the
                // row is redrawn.
                boolean isFileReadable = allowCache  &&  activity.isCacheFileAvailable(info.fileName);
                if (isFileReadable) {
                  activity.cacheService.setItemFlag(uriString, true);
                } else {
                  activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // See if any queued entries we could download
              state = info.state;
              // Queued entries are handed to downloadDefault only when downloads are allowed, and
              // only for remote items that are not live streams.
              if (allowDownload  &&  state == CacheItem.CacheState.QUEUED) {
                // One not downloaded yet?  See whether we should download
                if (item.isRemote()  &&  ! item.type.isLiveStream()) {
                  // Put in download queue
                  activity.cacheService.downloadDefault(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING  ||
                      state == CacheItem.CacheState.STREAMING) {
                // An entry still marked PLAYING or STREAMING for an item that is no longer current
                // is set to STOPPED.
                if (! onPlaylist  ||  ! isCurrentItem) {
                  // Not playing anymore
                  activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Update state of currently played item to give visual feedback
            if (onPlaylist  &&  isCurrentItem) {
              // Runs for the current item even when the cache service does not track its URI:
              // playing and streaming gives STREAMING, playing otherwise gives PLAYING, paused
              // gives PAUSED.
              CacheItem.CacheState playState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                playState = CacheItem.CacheState.PAUSED;
              } else {
                // Neither playing nor paused: the current entry is left as it is and nothing is
                // marked changed.
                continue;
              }
              activity.cacheService.setItemStatus(uriString, playState);
              changed = true;
            }
          }
        } else {
          // Without a bound audio service only the file checks run; there is no download queueing
          // and no play-state marking.
          int size = activity.playlist.size();
          for (int i = 0; i < size  &&  ! isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)  continue;
            String uriString = item.uri;
            if (activity.cacheService.isTracked(uriString)) {
              CacheItem info = activity.cacheService.getCacheItem(uriString);
              boolean isCached;
              // Trace: a cached entry whose file still exists reaches continue and changes
              // nothing; a cached entry whose file is gone has its flag cleared and sets changed.
              if (info.cached) {
                isCached = allowCache && activity.isCacheFileAvailable(info.fileName);
                if (! isCached) {
                  activity.cacheService.setItemFlag(uriString, false);
                } else {
                  continue;
                }
              } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                boolean isFileReadable = allowCache && activity.isCacheFileAvailable(info.fileName);
                if (isFileReadable) {
                  activity.cacheService.setItemFlag(uriString, true);
                } else {
                  activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              changed = true;
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }
      // Autoboxed to Boolean; onPostExecute casts it back.
      return changed;
    }
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed;
      changed = (Boolean)result;
      // Nothing is redrawn when the task was cancelled, when nothing changed or when the list view
      // is gone.
      if (!isCancelled()  &&  changed.booleanValue()  &&  activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies Radio91519_PlaylistManager results: a loaded or expanded playlist replaces the field
   * and is synced with the service, a failed load triggers expansion, and an expand error
   * collapses the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured against the old playlist before the field is replaced: true when the service
        // has no playlist or is on the list being replaced, so the service is moved to the new
        // list only in those cases.
        boolean alreadyPlaying = audioService != null  &&
                (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist));
        // Read before the field is replaced, because getShuffleMode falls back to the current
        // playlist's mode when no preference is stored.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio91519_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync runs before refreshList so the adapter draws the new list with the service's
          // current track. Repeat comes from getRepeatMode and shuffle from getShuffleMode on every
          // load.
          syncPlaylist(playlist);
          refreshList();
          // A loaded list is written back through the manager's SAVE action under the same file
          // name.
          savePlaylist();
          if (alreadyPlaying) {
            // The service gets the new instance directly here as well as through syncPlaylist, so
            // that both hold the same object.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          updateNowPlaying();

          // Now that we've refreshed the list, check if it was already paused
          if (audioService != null  &&  isPlayingPlaylist()  &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // A service that was already paused on this playlist gets the blinking time display
            // straight after the list is rebuilt.
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so the list is rebuilt from the resource arrays and a
        // PLAYLIST_EXPANDED or ERROR broadcast follows.
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as for a loaded list, except that the list is not saved from here:
        // expandPlaylist asks the manager to save after expanding. The refresh spinner is
        // collapsed whether or not a list came back.
        boolean alreadyPlaying = audioService != null  &&
                (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio91519_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshList();
          if (alreadyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        hideRefreshAction();
      } else if ("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum valueOf throws on a name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING changes anything, by collapsing the refresh spinner.
          PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
          switch (pstatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Connection to AudioService. On connect it updates the display, reconciles the two playlists
   * and runs any pending autoplay; on disconnect it only clears serviceBound.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The reference read from the binder can be null; the steps below check audioService before
      // using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      if (audioService != null  &&  isPlayingPlaylist()  &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // A non-empty matching service playlist replaces the activity's own, so both sides share one
      // object with one current index. A service with no playlist or an empty one is given the
      // activity's list, and a service on a different non-empty list is left on it.
      if (playlist != null  &&  audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
        }
        // Idle means stopped, or paused on a playlist other than this one. Example: paused on
        // another station list gives true and autoplay proceeds; paused on this list gives false
        // and nothing starts.
        boolean idle = audioService.isStopped()  ||  (audioService.isPaused()  &&  ! playlist.matches(audioService.getPlaylist()));
        // A track index from the launch intent takes precedence over the plain autoplay flag. Both
        // are cleared here so refreshList cannot autoplay a second time.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (idle) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The audioService reference itself is kept; only the bound flag is cleared.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Unlike the player connection, the service read from the binder is used without a null
      // check.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The current file is switched before the screen-specific cache file is loaded.
      cacheService.switchCurrentFile("audio_cache.dat");
      cacheService.loadFileIfAvailable("Radio91519_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The cacheService field stays set until onStop clears it.
      cacheUpdater = null;
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton stopButton;
  /**
   * -1 when no ringtone request is waiting; otherwise 1, 2 or 3, as described above
   * setRingtoneWithPermission.
   */
  private int pendingPermissionRequest = -1;

  /**
   * Builds the share text from the item. For example, title "Song", album "Live", year "1999" and
   * an empty artist give "Song (Live, 1999)". A shareable URI is then appended after a space.
   * Without a title the URI is used alone. A non-empty result is wrapped in the listening_to
   * format.
   */
  private String describeItem(AudioItem item)
  {
    String item_text = "";
    if(item != null)
    {
      String title = item.title;
      boolean hasTitle = title != null  && (title.length() > 0);
      // Without a title the URI is used for local items as well as remote ones, and album, year
      // and artist are ignored.
      if (! hasTitle) {
        String fallback = item.uri;
        boolean hasFallback = (fallback != null  &&  fallback.length() > 0);
        if (hasFallback) {
          item_text = item.uri;
        }
      } else {
        String album = item.album;
        String year = item.year;
        String artist = item.artist;
        boolean hasAlbum = album != null  &&  album.length() > 0;
        boolean hasYear = year != null  &&  year.length() > 0;
        boolean hasArtist = artist != null  &&  artist.length() > 0;
        if (hasAlbum  ||  hasYear  ||  hasArtist) {
          item_text = title + " (";
          // Fields are joined with ", " in the order album, year, artist. Example: no album, year
          // "1999" and artist "Band" give "Song (1999, Band)".
          if (hasAlbum) {
            item_text += album;
            if (hasYear) {
              item_text += ", " + year;
            }
            if (hasArtist) {
              item_text += ", " + artist;
            }
          } else if (hasYear) {
            item_text += year;
            if (hasArtist) {
              item_text += ", " + artist;
            }
          } else if (hasArtist) {
            item_text += artist;
          }
          item_text += ")";
        } else {
          item_text = title;
        }
        // Only remote items get their URI appended; local items are described by their tags alone.
        if (item.isRemote())
        {
          if (item_text.length() > 0)
            item_text += " ";
          item_text += item.uri;
        }
      }
    }
    // An empty description returns an empty string rather than a formatted one, and callers then
    // substitute the app name.
    return item_text.length() > 0 ? getString(R.string.listening_to, item_text) : "";
  }

  /**
   * Sets currentColor and accentColor and tints the transport icons and text with currentColor. -1
   * means derive the color from the toolbar theme's text color; when that theme attribute does not
   * resolve, currentColor keeps its previous value.
   */
  private void applyThemeColor(int color)
  {
    if (color != -1) {
      currentColor = color;
    } else {
      int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
        currentColor = color;
      }
    }

    // Determine desired accent color to match the theme
    accentColor = currentColor;
    // The accent is taken from the themed context with currentColor passed as its default.
    int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), currentColor);
    }

    // Each view is looked up and skipped when missing, so layouts without some of these controls
    // still work.
    ImageView imageview = (ImageView) findViewById(R.id.play);
    if(imageview != null)
    {
      imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    imageview = (ImageView) findViewById(R.id.pause);
    if(imageview != null)
    {
      imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if(tv != null)
    {
      tv.setTextColor(currentColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if(tv != null)
    {
      tv.setTextColor(currentColor);
    }
    imageview = (ImageView) findViewById(R.id.stop);
    if(imageview != null)
    {
      imageview.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Starts the manager's EXPAND action, which rebuilds the list from the resource arrays, saves it
   * and answers with PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    Intent intent;
    Playlist.PlaylistExpander expander;

    // The application context is used for the intent, so it does not hold the activity.
    intent = new Intent("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio91519_PlaylistManager.class);
    expander = new Playlist.PlaylistExpander(this);
    expander.id = "Radio91519/radio_playlist_67";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // id is assigned twice; the class name assigned last is the value build() sees.
    expander.id = getClass().getName();
    // The manager receives its starting playlist through this static setter rather than through an
    // intent extra.
    Radio91519_PlaylistManager.setCurrentPlaylist(expander.build());
    // Passes array resource ids, not their contents; the manager reads the four arrays itself.
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91519_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91519_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91519_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91519_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91519_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the spinner at once, or defers it until onCreateOptionsMenu has found the refresh
    // item.
    showRefreshAction();
  }

  /**
   * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, shared by getShuffleMode,
   * getRepeatMode, setPlaylistMode and setRepeatMode.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: the stored preference, then the current playlist's mode, then the service's, then
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
    if (prefs != null  &&  prefs.getString("PLAYLIST_MODE", null) != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
    }
    if (mode == null) {
      // Try to get mode from services
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Unlike shuffle, repeat never looks at the playlist or the service: it is the stored preference
   * or OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
    return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
  }

  /**
   * Lower-cases the literal, giving "radio_event".
   */
  private static String getEventName()
  {
    return ("Radio").toLowerCase() + "_event";
  }

  int trackInfoScrollY;
  private Toast toast = null;

  /**
   * Puts the playlist in the adapter, restores the saved scroll position and then runs any pending
   * autoplay, as onServiceConnected does.
   */
  private void refreshList() {
    if (recyclerView == null)  return;

    // The first call creates the adapter with this activity as both row click and context menu
    // listener; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_radio91519));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Runs after every refresh, so each rebuild returns to the row saved by savePlaybackState.
    restoreListScroll();

    // Autoplay waits here until the service is bound; onServiceConnected does the same check for
    // the case where the service arrives after the list.
    if (playlist != null  &&  audioService != null) {
      if (autoPlayTrack >= 0) {
        // We want to autoplay on specific track
        boolean playlistChanged = playlist.matches(audioService.getPlaylist());

        // playlistChanged holds the result of matches, so the paused case plays only when the
        // service is paused on a different list.
        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  ! playlistChanged)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean playlistChanged = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  ! playlistChanged)) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  /**
   * Scrolls to the listIndex saved by savePlaybackState, or to row 0 when none was saved.
   */
  private void restoreListScroll()
  {
    int listIndex;
    SharedPreferences prefs;

    prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Track info dialog state, written to and read back from the instance state bundle under the
   * keys used in onSaveInstanceState and onCreate.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  int brandResId = -1;
  /**
   * Restored from the saved-state key LastBad7Html; a live-stream info request whose URI equals it
   * is answered with StreamInfo.unknown() without starting a task.
   */
  volatile String lastBadHtml;

  /**
   * Stores the scroll position in this activity's private preferences, plus the playlist's state
   * name and current index when there is a playlist. Nothing is written while layoutManager is
   * null.
   */
  private void savePlaybackState()
  {
    SharedPreferences.Editor editor;

    if (layoutManager != null)
    {
      // NO_POSITION, which comes back for example when no row is fully visible, is stored as row
      // 0.
      int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastIndex == RecyclerView.NO_POSITION)
          lastIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private boolean playlistExpandable;
  private boolean autoPlayPending;

  /**
   * Before API 23 there is no runtime write-settings check, so this is always true there.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
  }

  private boolean retainedInstance;
  /**
   * Refreshes title, time and play/pause buttons from the service, but only while the service is
   * on this playlist.
   */
  private void updateNowPlaying()
  {
    if (audioService != null  &&  isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is written only while trackTitleView is not cached; playTrack and onStop clear
        // that field, which makes the next call write the title.
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        // A position of -1 is shown as 0:00.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()  &&  timeCurrentView != null) {
          // Removing before posting keeps repeated calls from starting several one-second update
          // loops.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Exactly one of play and pause is visible; pause shows only while playing this activity's
   * playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing  &&  isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Does nothing when the blinker is missing.
   */
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * The blinker toggles the time view's visibility, so stopping also forces the view visible in
   * case it stopped while hidden. Without a time view the blinker is left running.
   */
  private void stopBlinking()
  {
    if (blinker != null  &&  timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the seek bar and shows 0:00.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      // This is the only place seekBar is looked up, so until a Stopped broadcast has run this the
      // other progress paths update only the time text.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise asks the
   * file system whether the cached path exists.
   */
  private boolean isCacheFileAvailable(String fileName)
  {
    return cacheService != null  &&  fileName != null  &&  fileName.length() > 0  &&
            new File(cacheService.getCachedPath(fileName)).exists();
  }

  /**
   * Hands newPlaylist to the service while keeping the service on the track it is playing. When
   * the service is on a non-matching list it keeps that list and nothing is handed over.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    if (audioService != null  &&  newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // In both receiver callers the field already holds newPlaylist, so this asks whether the
        // service's list is equal to the new one; if so the index search is skipped.
        if (! servicePlaylist.isEqualTo(playlist)) {
          // Returning here skips setPlaylist at the end, so a service on an unrelated playlist is
          // not moved.
          if (! servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only while it still points at the item being
          // played; otherwise the item is searched for in the new list.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1  ||  ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Find the track the service is on within the new playlist
            AudioItem current = audioService.getCurrentItem();
            // Searched first by indexOf and then by URI. Example: the service plays the item at
            // its index 4, which sits at index 2 in the new list, so indexOf gives 2.
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the two lists are equal.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist at all, which hands it the new list
      // directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  /**
   * Asks the manager to write the current playlist to Radio91519_playlist.json.
   */
  private void savePlaylist() {
    Intent intent;

    intent = new Intent("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.action.SAVE", null,
            this, Radio91519_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91519_playlist.json");
    // The list travels through the static setter; the intent carries only the file name.
    Radio91519_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load Radio91519_playlist.json; the reply is a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent;

    intent = new Intent("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.action.LOAD", null,
            this, Radio91519_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91519_playlist.json");
    // Callers pass 86400000, one day in milliseconds, or 0 while a track info dialog is shown or
    // being restored.
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * False when either side is missing; otherwise true when the service's playlist matches this
   * one.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist());
  }

  private boolean hasTelephony() {
    TelephonyManager telManager;
    telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
    // counts as absent.
    return telManager == null  ||  telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private int pendingTrackIndex = -1;
  /**
   * Here pendingTrackIndex carries the row position, not a type. pendingPermissionRequest (1
   * ringtone, 2 notification, 3 alarm) doubles as the permission request code, and
   * onRequestPermissionsResult switches on it. Both values must stay set until a result arrives,
   * and are reset to -1 on refusal or cancel.
   */
  private void setRingtoneWithPermission(int permissionRequestType, int position)
  {
    // Stored before the permission check, because the rationale dialog and
    // onRequestPermissionsResult read these fields later.
    pendingPermissionRequest = permissionRequestType;
    pendingTrackIndex = position;
    // With the storage permission already granted, the switch below sets the tone at once and
    // clears the pending pair.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Tell user why we need the permission
        String mesg = getString(R.string.file_save_permission_request);
        // The same click listener receives both buttons, so the BUTTON_NEGATIVE branch is what
        // clears the pending pair on refusal.
        showPermissionRationale(mesg, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio91519.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // Just request permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestType);
      }
    } else {
      // A type outside 1 to 3 does nothing, but the pending pair is still cleared.
      switch (permissionRequestType) {
        case 1:
          setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream and, for the phone ringtone, telephony present. Each failure shows its own toast and
   * returns.
   */
  private void setRingtoneForItem(int position, int ringtoneType)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          // Live streams cannot be saved as a tone; the toast names the requested kind through
          // getRingtoneTypeName.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (! hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService gets the item, the playlist's folder and the RingtoneManager type,
          // and reports back with broadcasts that SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its display string; alarm is checked before the switch.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          // Any type other than the three tone types throws; the callers in this class pass only
          // those three.
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Keeps the pending pair set while the system settings screen is open, so onActivityResult can
   * carry on with the same type and row.
   */
  private void requestWriteSettingsPermission(int permissionRequestType, int position)
  {
    pendingPermissionRequest = permissionRequestType;
    pendingTrackIndex = position;
    // Tell user why we need the permission
    String mesg = getString(R.string.write_settings_permission_request);
    showPermissionRationale(mesg, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system write-settings screen for this package; the result arrives in
            // onActivityResult under request code 50.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Builds a two-button alert dialog; back or a tap outside goes to cancelListener instead of the
   * click listener.
   */
  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener okClickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder = builder.setMessage(message);
    builder = builder.setPositiveButton(android.R.string.ok, okClickListener);
    // The negative button gets the same listener as the positive one; it tells them apart by the
    // which argument.
    builder = builder.setNegativeButton(android.R.string.cancel, okClickListener);
    builder = builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Looks up the time view on first use and skips the update when the layout has no such view.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the text is saved in the instance
   * state and restored by onCreate.
   */
  private void setTitleText(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Writes the mode into this playlist, into the service's playlist (often the same object after
   * onServiceConnected adopts it) and into preferences.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist.ShuffleMode smode = mode;
    // This local shadows the playlist field for the rest of the method.
    Playlist playlist = null;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }
    if (playlist != null) {
      playlist.shuffleMode = smode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor =prefs.edit();
      if (editor != null) {
        // mode.name() throws on null; every caller passes a constant.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null  &&  toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The service is told through setRepeatMode, while the activity's playlist is written directly;
   * the choice is also stored in preferences.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String toast)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor =prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null  &&  toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Row tap: plays the tapped row and logs a Play event.
   */
  @Override
  public final void onItemClick(final int position) {
    int track = position;
    // Negative positions are ignored.
    if (track < 0)  return;

    playTrack(track);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio91519");
  }

  /**
   * Selects the track and asks the service to play it, binding to the service first when the
   * connection is not up.
   */
  private void playTrack(int track) {
    Intent newIntent;
    RecyclerView.Adapter adapter;
    AudioItem item;

    // The current index moves even when the play request is abandoned below for lack of an item or
    // a service.
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }

    adapter = recyclerView.getAdapter();
    PlaylistAdapter pAdapter = (PlaylistAdapter) adapter;
    item = null;
    if (pAdapter != null) {
      item = pAdapter.getItem(track);
    }
    // Without a bound service nothing is sent; only the list's current index has changed.
    if (item == null  ||  audioService == null)  return;

    audioService.setPlaylist(playlist);
    audioService.playerType = AudioManager.STREAM_MUSIC;

    audioService.setAutoPlay(false);

    // The play action comes from the service, and the track index goes as an extra.
    newIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
    newIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", track);
    startService(newIntent);
    // Clearing the cached view makes updateNowPlaying write the new title.
    trackTitleView = null;

    // A bind already in flight is covered by bindRequested, which onStop also checks before
    // unbinding.
    if (! serviceBound) {
      bindRequested = true;
      bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateNowPlaying();
    }
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise sets progressWhenReady so
   * onCreateOptionsMenu does it later.
   */
  private void showRefreshAction()
  {
    boolean pending;

    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    progressWhenReady = pending;
  }

  /**
   * Clearing progressWhenReady also cancels a deferred spinner that has not been shown yet.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private boolean progressWhenReady;
  private boolean needRefresh;
  private String statusText;
  private int currentColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;

  /**
   * One Toast is reused, so a new message replaces the one showing instead of queueing after it.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * False for a null URI; true when it differs from lastBadHtml, including while lastBadHtml is
   * null.
   */
  private boolean isNewLastBadHtml(String uri) {
    if (uri != null) {
      boolean notSame = ! uri.equals(lastBadHtml);
      return notSame;
    } else {
      return false;
    }
  }

  /** Ends a finished fetch: as showTrackInfo does first, so a later cancel finds nothing left to cancel. */
  void cancelShowTrackInfoWaitRunnable() {
    pendingTask = null;
    pendingItem = null;
  }

  /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
  void cancelRefreshTrackInfoRunnable() {
    trackInfoScrollY = 0;
  }

  /**
   * Can be called from task callbacks; the pending fields are cleared at once and the dialog swap
   * is posted to the handler.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    pendingTask = null;
    pendingItem = null;
    // The handler is created with the activity, so the posted work runs on the activity's thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info fields are set, so the info dialog
          // follows it.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfoText(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the trackInfo fields for prepareTrackInfoDialog from the item and, when known, the
   * stream's status.
   */
  private void setTrackInfoText(AudioItem item, StreamInfo info) {
    String statusMsg;
    // StreamInfo.unknown() is compared by reference and, like null, yields a title-only dialog
    // with an empty status block.
    if (info != null  &&  info != StreamInfo.unknown()) {
      String nl = System.getProperty("line.separator");
      // Example: item title "Station" and song title "Song" give "Station", two line separators,
      // then "Song"; with no song title only the item title is kept.
      trackInfoTitle = info.getSongTitle().length() > 0 ?
              item.title + nl + nl + info.getSongTitle() : item.title;
      // A non-zero status reads as online; the other lines fill the listener and bitrate string
      // resources.
      statusMsg = getString(info.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
              getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
              getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      statusMsg = "";
    }
    trackInfoShoutcast = statusMsg;
    // Artist, album and year are always blank here, so prepareTrackInfoDialog hides those three
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Colors the music controls background with the swatch and then reapplies the theme color using
   * the fallback.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchNormalColor, int fallbackColor)
  {
    // A swatch equal to 0xffffffff leaves the controls background unchanged.
    if (swatchNormalColor != 0xffffffff)
    {
      swatchColor = swatchNormalColor;
      LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
      if(linearlayout != null)
      {
        linearlayout.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColor(fallbackColor);
  }

  /**
   * Inflates the options menu; the share item is shown as an action and the refresh item kept only
   * when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is found here, so a spinner requested before the menu existed is started now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and a flag to the superclass, which builds the rest of the menu.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Handles menu actions; false for unhandled items lets the superclass try them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem)
  {
    boolean handled;
    switch (menuitem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Saves the scroll position before expanding, so refreshList returns to the same row when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio91519");
        handled = true;
        break;

      // Without a playlist the repeat items are not handled here and go to the superclass.
      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else
        {
          handled = false;
        }
        break;

      case R.id.share:
      {
        String text = "";
        // Prefers what the service is playing: the now-playing text when it is not the no_track
        // string, followed by the URI for a remote item.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
                  ! nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem cpi = audioService.getCurrentItem();
          if (cpi != null && cpi.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += cpi.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Describe the current playlist item
          AudioItem item = playlist.getCurrentItem();
          text = describeItem(item);
        }

        // Falls back to the app name in the listening_to format, so the shared text is never
        // empty.
        String item_text = text;
        if (text.length() == 0) {
          String brand = AppUtils.getAppName(this, brandResId);
          item_text = getString(R.string.listening_to, brand);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, item_text);

        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle change is applied, but false still lets the superclass see the item.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if(audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuitem);
  }

  private int swatchColor;
  /**
   * Controls whether onCreateOptionsMenu keeps the share item.
   */
  private boolean shareMenuEnabled = true;
  private MenuItem refreshItem;

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both registering and unregistering the receivers go through this in-process broadcast manager.
   */
  private LocalBroadcastManager broadcastManager;
  private boolean serviceBound = false;
  /**
   * True from the moment a bind is requested until onStop unbinds, which keeps onStart and
   * playTrack from binding twice.
   */
  private boolean bindRequested = false;
  private static boolean enabled = true;
  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioService audioService;
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private CacheSession cacheUpdater;
  private Radio91519.CacheSyncTask cacheTask;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * These three flags gate the ringtone, notification and alarm entries in onCreateContextMenu and
   * onContextItemSelected; all start false.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean timeBlinkOn = false;

  private int lastRotation = -1;

  private int autoPlayTrack = -1;

  private Playlist playlist;
  private SeekBar seekBar;
  private TextView trackTitleView;

  /**
   * Each tick flips the time view's visibility; the flag flips only when the view exists.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  private TextView timeCurrentView;
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the literal "material".
    return parentChecker.isReachable(this, "material");
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio91519_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Created during construction, so posts run on the activity's thread; showTrackInfo and
   * onPrepareDialog use it.
   */
  private final Handler handler = new Handler();

  /**
   * Sets up the controls and list, restores saved state, then obtains the playlist: by loading or
   * expanding through the manager, or by building it from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio91519_activity_title);
    // The stub is replaced by radio_controls; setting NO_ID keeps the stub's own id off the
    // inflated layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The brand resource is found once and then used when share text falls back to the app name.
    if (brandResId == -1) {
      brandResId = AppUtils.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // A pending track info request counts as restoring, which later makes the playlist load use a
    // max age of 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // The autoplay track is read only on a fresh launch, so recreating the activity does not
      // restart playback.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // A fresh launch that did not come from the notification autoplays track 0 unless an
    // AutoPlayTrack extra names another.
    autoPlayPending = savedInstanceState == null  &&  ! fromNotification;
    // When the manager is already loading, a new request is not started; its broadcast will still
    // arrive.
    if (! Radio91519_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio91519_track_types,
              R.array.Radio91519_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Example: restoring with the track info dialog open gives 0; a normal launch gives
        // 86400000.
        loadPlaylist(! showingTrackInfo  &&  ! restoringTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist that cannot be expanded is built straight from the four resource arrays with
        // no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio91519/radio_playlist_67";
        Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio91519_track_files,
                R.array.Radio91519_track_titles,
                R.array.Radio91519_track_descriptions,
                R.array.Radio91519_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        // As in expandPlaylist, the class name replaces the id set above.
        filled.id = getClass().getName();
        playlist = filled.build();
        // The service is not bound yet this early, so autoplay usually waits for
        // onServiceConnected.
        refreshList();
      }
    } else {
      // On a fresh launch the expandable flags are recomputed; on recreation the restored values
      // are kept.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91519_track_types,
                R.array.Radio91519_track_files);
      }
      // Keeps the spinner going for an expansion started by an earlier instance.
      if (Radio91519_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded once at creation.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 asks applyThemeColor to take the color from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * Creates the track info dialog, the progress dialog shown while info is fetched, or whatever
   * the superclass builds for other ids.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    if (id == DIALOG_TRACK_INFO) {
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      // A new view is inflated each time the dialog is created, and prepareTrackInfoDialog fills
      // that view.
      trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              }).create();
    } else if (id != DIALOG_GETTING_TRACK_INFO) {
      // Ids other than the two track info dialogs belong to the superclass.
      dialog = super.onCreateDialog(id);
    } else {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog interrupts the running task and drops the request.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            // Removing the dialog makes the next showDialog create it afresh and run
            // onPrepareDialog again, which starts a new fetch.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      dialog = progressDialog;
    }
    return dialog;
  }

  /**
   * Ids of the two managed dialogs; any other id goes to the superclass.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private View trackInfoView;

  /** Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
  void prepareTrackInfoDialog() {
      // Refresh track info on dialog only if currently showing
      if (showingTrackInfo  &&  trackInfoView != null) {
        // Each of the five sections shows heading, divider and text together when its string is
        // non-empty and hides all three otherwise.
        TextView tv;
        TextView title;
        title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null)
        {
          // An empty title is shown as the track_has_no_title string rather than left blank.
          if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
            title.setText(trackInfoTitle);
          } else {
            title.setText(getString(R.string.track_has_no_title));
          }
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable, after the new text has been
            // laid out.
            final ScrollView sv = (ScrollView)
                    trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
  }

  /**
   * For DIALOG_GETTING_TRACK_INFO, preparing the dialog is what starts the fetch for pendingItem.
   * Stream tasks report through showTrackInfo and file tasks through Radio91519TrackInfoCallback;
   * both clear the pending fields and swap the progress dialog for the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      prepareTrackInfoDialog();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // With no pending item the progress dialog is removed through a posted runnable.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose URI equals lastBadHtml is answered with unknown info and no
          // network task.
          if (isNewLastBadHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new Radio91519StreamInfoListener(this, item));
            pendingTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          } else {
            // showTrackInfo swaps the progress dialog for the info dialog with title-only content.
            showTrackInfo(item, StreamInfo.unknown());
          }
        } else {
          pendingItem = item;
          // Asset and remote tasks both report through Radio91519TrackInfoCallback for the same
          // item.
          TrackInfoCallback listener = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              new Radio91519TrackInfoCallback(Radio91519.this, item).onTrackInfo(info);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            pendingTask = assetTask;
            try {
              String uri = item.uri;
              // Asset files when playing a playlist have a folder prefix we need to add
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
              // opens the uri as is.
              String path = folder != null  &&  ! "".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              // When the asset cannot be opened the request is dropped and title-only info is
              // shown instead.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, StreamInfo.unknown());
                  }
                });
              }
            }
          } else {
            // Non-asset files are read from their URI by a RemoteInfoTask.
            RemoteInfoTask audioTask = new RemoteInfoTask(listener);
            pendingTask = audioTask;
            audioTask.execute(new String[] {item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves the track info dialog and the menu flags under the keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a pending request is saved; onCreate treats its presence as restoring the dialog.
    if (pendingItem != null)  outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing; otherwise onCreate restores
    // the default of 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Handles transport and mode buttons. Play, pause and stop need a bound service, and prev and
   * next work on the local list when the service is elsewhere.
   */
  @Override
  public void onClick(View view)
  {
    int id;
    Intent intent;

    if (view == null)  return;

    id = view.getId();
    // Play hands this playlist to the service and plays the playlist's current index, or 0 when
    // there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioManager.STREAM_MUSIC;

        intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        int track = 0;
        if (playlist != null) {
          track = playlist.getCurrentIndex();
        }
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", track);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91519");
      }
    } else if (id == R.id.pause) {
      if(audioService != null)
      {
        intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if(audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        intent = new Intent(audioService.getPreviousAction(), null, this,
                audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Without the service on this list only the local current index moves, and the list is
        // redrawn to show it.
        playlist.previous();
        if (recyclerView.getAdapter() != null)
        {
          recyclerView.getAdapter().notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        if (recyclerView.getAdapter() != null)
        {
          recyclerView.getAdapter().notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(id == R.id.indicator_shuffle)
    {
      // Toggle to next shuffle mode
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        // Anything other than SEQUENTIAL counts as on, so the toggle goes from SHUFFLE back to
        // SEQUENTIAL.
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if(id == R.id.indicator_repeat) {
      // Toggle to next repeat mode
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts as
      // OFF.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Dispatches a row context menu choice: the group id picks the action and the item id carries
   * the row position set by onCreateContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuitem) {
    // -1 cannot come from the rows' entries, so such items go to the superclass.
    int trackIndex = menuitem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(menuitem);
    }

      // Every group handled here returns true even when its checks stopped it from doing anything.
      switch (menuitem.getGroupId()) {
        case 1:
          // Groups 1 to 3 go to the storage permission path when write-settings is allowed, and to
          // the write-settings screen first when it is not.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;

        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;

        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;

        // Shares the row's description, or the app name when the row has none.
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            int messageId;
            if (playlist != null) {
              AudioItem item;
              item = playlist.getItem(trackIndex);
              if (item != null) {
                String text = describeItem(item);
                if (text.length() == 0) {
                  String brand = AppUtils.getAppName(this, brandResId);
                  text = getString(R.string.listening_to, brand);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
            } else {
              messageId = R.string.error_no_playlist;
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // The item is stored before showDialog, because onPrepareDialog reads pendingItem to start
        // the fetch.
        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              pendingItem = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Downloads a remote non-live item and then plays it through a PendingIntent that the
        // cache service fires.
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null  &&  item.isRemote()  &&  ! item.type.isLiveStream()) {
              // Each PendingIntent gets its own code from RequestCodes.next().
              int requestCode = RequestCodes.next();
              Playlist curPlaylist = playlist;
              String title = item.title;
              Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                      AudioService.class);
              playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
              if (curPlaylist != null) {
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", curPlaylist.id);
              }
              playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio91519_PlaylistManager.getActionPrefix());
              if (title != null  &&  !title.isEmpty())
              {
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
              }
              Intent loadIntent;
              loadIntent = Radio91519_PlaylistManager.createLoadIntent(this,
                      "Radio91519_playlist.json");
              // The play intent carries a second PendingIntent that reloads the saved playlist
              // through the manager.
              playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(),
                              loadIntent, 0));
              // Flags 0 with this request code; a null result means nothing can be scheduled and a
              // toast is shown instead.
              PendingIntent pending = PendingIntent.getService(this, requestCode,
                      playIntent, 0);
              if (pending != null) {
                // A bound cache service is called directly; otherwise the DOWNLOAD action carries
                // the same autoplay request to the service.
                if (cacheService != null) {
                  cacheService.downloadFile(item.uri, false, true, pending);
                } else {
                  Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                  intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pending);

                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91519");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Download only, with no autoplay, for remote items that are not live streams.
        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null  &&  item.isRemote()  &&  ! item.type.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.downloadDefault(item.uri);
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; without one nothing is sent.
        case 13:
          if (playlist != null  &&  cacheService != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;

        // Both groups play the row like a tap and log a Play event.
        case 14:
        case 15:
          playTrack(trackIndex);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio91519");
          break;

        // Pause acts only on the row being played from this playlist; any other row is ignored.
        case 16:
          // See if this is the currently playing track
          if (audioService != null  &&  playlist != null) {
            if (playlist.matches(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(trackIndex)) {
              // Currently playing (or paused)
              audioService.playerType = AudioManager.STREAM_MUSIC;
              audioService.setAutoPlay(false);

              // Pause player
              startService(new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass()));
            }
          }
          break;

        case 17:
          // See if this is the currently playing track
          if (audioService != null  &&  playlist != null) {
            if (playlist.matches(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(trackIndex)) {
              // Currently playing (or paused)
              audioService.playerType = AudioManager.STREAM_MUSIC;
              audioService.setAutoPlay(false);

              // Stop player
              startService(new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass()));
            }
          }
          break;

        case 18:
          // See if this is the currently playing track
          if (audioService != null  &&  playlist != null) {
            boolean handled = false;
            if (playlist.matches(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(trackIndex)) {
              // Currently playing (or paused)
              audioService.playerType = AudioManager.STREAM_MUSIC;
              audioService.setAutoPlay(false);

              // Stops the player directly rather than through a stop intent, then resets the saved
              // progress to 0.
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
              }
              handled = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
              handled = true;
            }
            if (handled) {
              if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached file, through the DELETE action when the cache service is not bound.
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              if (cacheService == null) {
                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                startService(intent);
              } else {
                cacheService.deleteCachedFile(item.uri);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuitem);
      }

      return true;
  }

  /**
   * Request 50 is the write-settings screen: when the permission is now allowed, the stored
   * ringtone request resumes, otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending values must still be set, since a dialog cancel in between clears them.
        if (pendingPermissionRequest != -1  && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and
    // pendingTrackIndex holds the row position. The pending pair is cleared after every
    // result, whether granted or not.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Cancels any running info task and drops the service reference before the superclass tears
   * down.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the playlist, stops background work, unbinds both services and unregisters the
   * receivers, so nothing reaches the activity while it is stopped.
   */
  @Override
  public void onStop() {
    super.onStop();
    // A save is skipped while the manager is already saving.
    if (playlistExpandable) {
      if (! Radio91519_PlaylistManager.isSaving(this)) {
        // This will save it
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // bindRequested covers a bind that has not connected yet; unbindService throws
    // IllegalArgumentException for a connection that was never bound.
    if (serviceBound  ||  bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache connection is unbound only when bindService returned true in onStart.
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBindRequested = false;
      cacheServiceBound = false;
      cacheService = null;
    }
    // Stops the one-second progress loop that updateNowPlaying starts.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    stopBlinking();

    // Each receiver is nulled after unregistering so onStart registers a new one.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are cleared so they are looked up again after restart, and updateNowPlaying
    // writes the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Only expandable playlists are refreshed on return, and the ad is refreshed with them.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status;

      status = Radio91519_PlaylistManager.readStatus(this);
      // EXPANDED rebuilds the list from resources; SAVED reloads the file subject to the one-day
      // age limit; any other status does nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // See if the saved playlist is too old
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Updates seek bar and time once a second and reposts itself only while the service is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String curTime = TimeFormatter.format(position);
            setTimeText(curTime);
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Reposts on the seek bar when it exists and on the time view otherwise, so onStop's
          // removeCallbacks on the time view stops the loop only when it was posted there.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            String curTime = TimeFormatter.format(position);
            setTimeText(curTime);
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the row's context menu: group ids 1, 2, 3, 4 and 6 name the action and the row position
   * is each item's id.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int pos)
  {
    int track;
    track = pos;
    // An invalid index leaves the menu empty.
    if (playlist != null  &&  playlist.isValidIndex(track)) {
      AudioItem item = playlist.getItem(track);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a row with an item.
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The phone ringtone entry also needs telephony, matching the check in setRingtoneForItem.
      if (ringtoneAllowed  &&  hasTelephony()) {
        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Binds both services, registers the three receivers and refreshes the display; onStop undoes
   * each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);

    // Skipped while a bind is pending or bound, so a bind started by playTrack is not repeated.
    if (! serviceBound && ! bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
              AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (! cacheBindRequested) {
      // The result of bindService is stored, so onStop unbinds only a bind that was accepted.
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91519.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up a filter to receive MediaPlayer events
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Listens for state, text, position, track and error broadcasts from the audio service.
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // The display update that follows may find the service not yet connected; onServiceConnected
    // repeats it then.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio91519.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update with current info
    updateNowPlaying();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving on every pause keeps the scroll position for restoreListScroll when the list is
    // rebuilt.
    savePlaybackState();

    retainedInstance = false;
  }

  /**
   * Marks that the instance is being carried across a configuration change; onPause clears the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
}
