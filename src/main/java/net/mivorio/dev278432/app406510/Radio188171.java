/*
 * An activity that shows one radio playlist, controls a bound AudioService by sending it start
 * intents, and keeps a bound AudioCacheService's per-track cache state in line with the files on
 * disk. onStart binds both services and registers three local broadcast receivers. onStop reverses
 * each of those steps and saves the playlist when it is expandable. The shared `playlist` field is
 * either built straight from resource arrays in onCreate or delivered by the playlist manager's
 * LOADED and EXPANDED broadcasts, and each new list is handed on to the service. Playback changes
 * reach the controls through AudioServiceReceiver and the once-a-second progressUpdater. Context
 * menu groups are mapped to ringtone, share, download, playback and track-info actions, and track
 * info uses numbered dialogs 2 and 3.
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons. refreshPlaylistView also passes
 * it to PlaylistAdapter as both the item-click listener and the context-menu listener, so row taps
 * arrive in onItemClick and menu building happens in onCreateContextMenu.
 */
public class Radio188171 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                         PlaylistAdapter.ContextMenuListener {

  /**
   * Registered through the local broadcast manager in onStart and unregistered in onStop. It
   * follows the audio service's state, position, now-playing text and error broadcasts, but only
   * while the service holds a list that matches this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // The guard runs before the action is examined, so an error or text change that belongs to
      // another screen's playlist is dropped as well.
      if (!isPlayingThisPlaylist()) return;
      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        // The STATE extra has to be the exact name of a PlaybackState constant. Enum valueOf
        // throws for any other string and for null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing clears the position to 0:00, shows the pause button and restarts the time
          // blinker. updatePlayPauseButtons(true) shows pause here because the guard above has
          // already confirmed that the service holds this list.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // onStop sets seekBar to null, so the bar is looked up again here before it is reset to
          // zero.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // statusText is the last text passed to setTrackTitle. A stop blanks the title unless
            // it already shows the no_track message, which is then left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // syncPlaybackUi restores the title if the view was dropped, writes the current position
          // and schedules progressUpdater so the time keeps ticking.
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Pausing stops the blinker and leaves the time view at whatever visibility it had when
          // it was stopped.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          default:
            break;
        }
        // Every state broadcast redraws the list so that row indicators follow the new state.
        // recyclerView is assigned in onCreate, before onStart registers this receiver.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        // The SEEK_POSITION value feeds both the seek bar and TimeFormatter. A missing extra reads
        // as 0 and shows as the start of the track.
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track message. A non-empty text becomes "" while
        // the service is Stopped and the title is not already no_track. For example, text "Song"
        // on a stopped service with title "Song" gives a blank title, which matches what the
        // Stopped branch shows.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        // The error text goes through setTrackTitle, so it becomes statusText and is saved in
        // onSaveInstanceState together with normal titles.
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Class for interacting with the main AudioCacheService interface
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // called when the connection with the service is established
      ServiceBinder binder = (ServiceBinder) service;
      // The cast requires the service to return a ServiceBinder from onBind. The service object is
      // taken from the binder's serviceRef, and the flag is set before the service is used.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The cache's current file is switched first, and then this screen's cache file is loaded if
      // it is present. Both calls depend on cacheService having just been assigned above.
      cacheService.switchCurrentFile("audio_cache.dat");
      cacheService.loadFileIfAvailable("Radio188171_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // called when the connection with the service disconnects unexpectedly
      cacheBound = false;
      // An unexpected disconnect clears the flag and infoTask but keeps the cacheService
      // reference. That reference is dropped only in onStop.
      infoTask = null;
    }
  };

  /**
   * Class for interacting with the main AudioService interface
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // called when the connection with the service is established
      ServiceBinder binder = (ServiceBinder) service;
      // audioService must be set before syncPlaybackUi and isPlayingThisPlaylist run, because both
      // return early while it is null.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      syncPlaybackUi();

      // A service that was already paused on this list before the bind is treated the same way the
      // receiver treats a Paused broadcast, so the time display does not blink.
      if (audioService != null && isPlayingThisPlaylist()) {
        final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }
      }

      // When the service has no list or an empty one, it receives this screen's playlist without
      // auto-play. When it holds a matching list, the activity and its adapter take the service's
      // instance in its place. When it holds some other list, that list is left alone.
      if (playlist != null && audioService != null) {
        Playlist aPlaylist = audioService.getPlaylist();
        if (aPlaylist == null || aPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(aPlaylist)) {
          playlist = aPlaylist;
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(aPlaylist);
          }
        }

        // mayPlay is true when the service is stopped, or when it is paused on another list. For
        // example, a pause on this same list gives false, so auto-play never overrides the user's
        // own pause.
        final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // An explicit AutoPlayTrack index takes precedence over the generic autoPlayPending
        // request. Both are cleared whether or not anything started, so later rebinds do not
        // replay. refreshPlaylistView makes the same check, and whichever of the two first has
        // both the playlist and the service consumes the request.
        if (autoPlayTrack >= 0) {
          if (mayPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (mayPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // called when the connection with the service disconnects unexpectedly
      serviceBound = false;
    }
  };

  private static boolean enabled = true;
  /**
   * -1 until onCreate resolves the app name resource. The share actions use it for their generic
   * text when no track can be described.
   */
  int appNameResId = -1;
  /**
   * Set to true when a non-configuration instance is retained and back to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * pendingRequestCode and the pendingTrackPosition below carry one ringtone request across the
   * permission dialogs and the system settings screen. -1 means no request is pending, and every
   * exit path resets both fields.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  /**
   * Overwritten in onStart from PodcastPreferences, so the STREAM value here only holds before the
   * first start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Mirrors the title text and is saved under StatusText, so the title line survives a rotation
   * before the service reconnects.
   */
  private String statusText;

  /**
   * Reconciles each tracked cache entry with the file on disk and with the service's playback
   * state, off the main thread. It returns whether anything changed so that onPostExecute redraws
   * the list only when needed. onStop cancels it through syncTask.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Has to be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Radio188171 radio;

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean updated = false;
      // With no playlist or no bound cache service there is nothing to reconcile, and the result
      // false skips the redraw.
      if (radio.playlist == null || radio.cacheService == null) {
        return false;
      }

      // Read once per pass. Queued downloads below start only while NetworkState reports a
      // connection.
      boolean cacheMobileAvailable = NetworkState.isConnected();
      if (radio.audioService != null) {
        // When the service holds another list, AudioItem.empty() is compared in place of a real
        // current item, so no row of this list counts as the current track.
        boolean playingThisList = radio.playlist.matches(radio.audioService.getPlaylist());
        final AudioItem currentItem = playingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();
        final int numTracks = radio.playlist.size();
        for (int index = 0; index < numTracks; ++index) {
          if (isCancelled()) break;
          final AudioItem item = radio.playlist.getItem(index);
          if (item == null) continue;
          final String url = item.uri;
          final boolean currentTrack = item.isSameAs(currentItem);
          // Cache state is examined only for urls the cache already tracks. The current-track
          // status update further down runs whether or not the url is tracked.
          if (radio.cacheService.isTracked(url)) {
            final CacheItem cacheItem = radio.cacheService.getCacheItem(url);
            if (cacheItem.cached) {
              // The existence check looks at the file on disk, so a pinned entry is unflagged here
              // only when its file is missing.
              final boolean cachedItemExists = radio.cacheService != null &&
                                               cacheItem.fileName != null &&
                                               cacheItem.fileName.length() > 0 &&
                                               new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
              if (!cachedItemExists) {
                radio.cacheService.setItemFlag(url, false);
                updated = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // verify that we actually have a cache file for this item; if which case, change the state
              final boolean cachedItemExists = radio.cacheService != null &&
                                               cacheItem.fileName != null &&
                                               cacheItem.fileName.length() > 0 &&
                                               new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
              if (cachedItemExists) {
                radio.cacheService.setItemFlag(url, true);
              } else {
                radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
              }
              // A DOWNLOADED entry counts as updated on both paths: it either gains the cached
              // flag or falls back to NONE.
              updated = true;
            }
            // The state comes from the entry that was fetched at the top of this iteration.
            final CacheItem.CacheState itemState = cacheItem.state;
            // A queued entry starts downloading only when a connection exists and the item is
            // downloadable and not a live stream. Otherwise it stays queued for a later pass.
            if (cacheMobileAvailable && itemState == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !item.type.isLiveStream()) {
                radio.cacheService.downloadDefault(item.uri);
              }
            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
              if (!playingThisList || !currentTrack) {
                // check for a state that indicates active playback but no correponding playback
                radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }
          }
          // For the current track, the service's state is written into the cache: STREAMING or
          // PLAYING while playing, PAUSED while paused. Any other service state skips the write
          // through the continue.
          if (playingThisList && currentTrack) {
            final CacheItem.CacheState newState;
            if (radio.audioService.isPlaying()) {
              newState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
            } else if (radio.audioService.isPaused()) {
              newState = CacheItem.CacheState.PAUSED;
            } else {
              continue;
            }
            // current item - make sure the cache knows about the state
            radio.cacheService.setItemStatus(url, newState);
            updated = true;
          }
        }
      } else {
        // Without a connected audio service, only the file checks run. No downloads start and no
        // playback statuses change.
        int numTracks = radio.playlist.size();
        for (int index = 0; index < numTracks; ++index) {
          if (isCancelled()) break;
          final AudioItem item = radio.playlist.getItem(index);
          if (item == null) continue;
          final String url = item.uri;
          if (radio.cacheService.isTracked(url)) {
            final CacheItem cacheItem = radio.cacheService.getCacheItem(url);
            if (cacheItem.cached) {
              final boolean cachedItemExists = radio.cacheService != null &&
                                               cacheItem.fileName != null &&
                                               cacheItem.fileName.length() > 0 &&
                                               new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
              if (!cachedItemExists) {
                radio.cacheService.setItemFlag(url, false);
              } else {
                // An entry that is flagged and still has its file needs no change, so the continue
                // skips the updated flag. This matches the first loop, which counts only missing
                // files.
                continue;
              }
              updated = true;
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // verify that we actually have a cache file for this item; if which case, change the state
              final boolean cachedItemExists = radio.cacheService != null &&
                                               cacheItem.fileName != null &&
                                               cacheItem.fileName.length() > 0 &&
                                               new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
              if (cachedItemExists) {
                radio.cacheService.setItemFlag(url, true);
              } else {
                radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
              }
              updated = true;
            }
          }
        }
      }
      // true when at least one entry's flag or status was written during this pass.
      return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // A cancelled task leaves the view untouched, so a sync that finishes after onStop cannot
      // redraw a stopped screen.
      if (!isCancelled() && updated) {
        if (radio.recyclerView != null) {
          final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * A single Toast is reused by showToast, so each new message replaces the text of the previous
   * one.
   */
  private Toast statusToast = null;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is read from the live view in
   * onSaveInstanceState, restored in onCreate and applied by prepareTrackInfoDialog after the text
   * is set.
   */
  int trackInfoScrollY;


  /**
   * trackInfoTitle and the fields below it are filled by setTrackInfo, saved and restored through
   * the instance state, and rendered by prepareTrackInfoDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * true while dialog 2 is meant to be visible. The OK button and cancel clear it, and
   * prepareTrackInfoDialog does nothing while it is false.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched. A non-null value means a lookup is in flight. It is
   * saved as a parcelable and makes onCreate load the playlist with a zero max age.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup task. Cancelling dialog 3 cancels it, and onDestroy cancels it as well.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The uri of the last live stream whose lookup came back with no info. isNewHtml refuses a
   * repeat lookup of that same uri and shows unknown info at once.
   */
  volatile String lastBadHtml;

  /**
   * Tint for the control icons and text. applyToolbarColor replaces it with the theme's text color
   * or with a swatch color.
   */
  private int currentColor = 0xDFFFFFFF;
  private int toolbarColor = 0xDFFFFFFF;
  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * serviceBound becomes true only in onServiceConnected. serviceStarted marks that bindService
   * has been called, which keeps onStart from binding a second time while the connection is
   * pending. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Each context menu entry appears only while its flag is true. Ringtone, notification and alarm
   * start as false, and share starts as true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * true when the playlist goes through the playlist manager (load, expand and save) instead of
   * being built directly from resources in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Requests that the first track play once, on a fresh start that did not come from a
   * notification. It is consumed by onServiceConnected or refreshPlaylistView.
   */
  private boolean autoPlayPending;
  /**
   * Display rotation captured in onCreate. -1 until then, or when no display is available.
   */
  private int rotation = -1;
  private boolean shareMenuVisible = true;

  /**
   * Builds "title (artist, album, year)" inside R.string.listening_to, with the url appended for
   * shareable items. Missing parts and their commas are left out. For example, title "Song",
   * artist "A" and year "1999" give "Song (A, 1999)". Without a title only the url is used. With
   * nothing known the result is empty, so the caller falls back to the app name.
   */
  private String describeItem(AudioItem item) {
    String result;
    String title = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      // make up a string "title (artist, album, year) url"
      title = item.title;
      String tempArtist = item.artist;
      String tempAlbum = item.album;
      String tempYear = item.year;
      final boolean haveArtist = tempArtist != null && tempArtist.length() > 0;
      final boolean haveAlbum = tempAlbum != null && tempAlbum.length() > 0;
      final boolean haveYear = tempYear != null && tempYear.length() > 0;
      if (haveArtist || haveAlbum || haveYear) {
        title += " (";
        if (haveArtist) {
          title += tempArtist;
          if (haveAlbum) {
            title += ", " + tempAlbum;
          }
          if (haveYear) {
            title += ", " + tempYear;
          }
        } else if (haveAlbum) {
          title += tempAlbum;
          if (haveYear) {
            title += ", " + tempYear;
          }
        } else if (haveYear) {
          title += tempYear;
        }
        title += ")";
      }
      // In this branch the title is never empty, so a remote item's url is always added after a
      // space.
      if (item.isRemote()) {
        title += (title.length() > 0 ? " " : "") + item.uri;
      }
    } else {
      // Unlike the titled case, an item without a title uses its url whether or not the item is
      // remote.
      if (item != null) {
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        }
      }
    }
    // An empty description stays empty and is not wrapped in listening_to, so callers can detect
    // it and substitute the app-name text.
    result = title.length() == 0 ? "" : getString(R.string.listening_to, title);
    return result;
  }

  @Override
  public void onItemClick(int index) {
    // Negative indices, such as a row with no adapter position, are ignored.
    if (index < 0) return;
    playTrack(index);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio188171");
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // The menu item id carries the track position and the group id selects the action that
    // onContextItemSelected switches on. An invalid position produces an empty menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track info entry, group 6, is offered only when the row has an item.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Only offer ringtones on devices with telephony capabilities
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio188171_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The menu item id is the track position, and -1 falls through to the superclass. Every handled
   * group returns true, even when its checks end up skipping the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean retval = false;
    final int track = item.getItemId();
    if (track != -1) {
      boolean refreshList = false;
      switch (item.getGroupId()) {
        // Groups 1 to 3 differ only in the ringtone type. When system settings cannot be written
        // yet, the user is first sent to the settings screen, and onActivityResult then resumes
        // with requestRingtonePermission using the pending values.
        case 1:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, track);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, track);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
            } else {
              requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
            }
          }
          break;
        // The shared text comes from describeItem. For example, title "Song" by artist "A" gives
        // listening_to("Song (A)"). An item that cannot be described falls back to the app-name
        // text.
        case 4:
          if (shareAllowed) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(track);
              if (audioItem != null) {
                String title = describeItem(audioItem);
                if (title.length() == 0) {
                  title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
              } else {
                // Set error message
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              // Set error message
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        // Download then play: a PLAY intent for AudioService carries the track index, player type,
        // playlist id, manager prefix, title, and a PendingIntent that reloads this playlist from
        // its JSON file. That PLAY intent is itself wrapped as a PendingIntent and passed along
        // with the download request.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code. Extras are ignored when the system
              // matches PendingIntents, so a repeated code could return an earlier one with stale
              // extras.
              final int requestId = RequestCodes.next();
              // Download and then play
              final Playlist sourcePlaylist = playlist;
              final String id = audioItem.title;
              final Intent taskIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                                                   AudioService.class);
              taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", track);
              taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
              if (sourcePlaylist != null) {
                taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", sourcePlaylist.id);
              }
              taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                  Radio188171_PlaylistManager.getActionPrefix());
              if (id != null && !id.isEmpty()) {
                taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", id);
              }
              // The load intent targets the same JSON file that savePlaylist and loadPlaylist use.
              final Intent managerIntent = Radio188171_PlaylistManager.createLoadIntent(this, "Radio188171_playlist.json");
              taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
              PendingIntent downloadIntent = PendingIntent.getService(this, requestId, taskIntent, 0);
              if (downloadIntent != null) {
                // A bound cache service takes the request directly. Otherwise the same request is
                // sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                // AUTOPLAY_INTENT.
                if (cacheService != null) {
                  cacheService.downloadFile(audioItem.uri, false, true, downloadIntent);
                } else {
                  Intent downloadRequest =
                      new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                  downloadRequest.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                  downloadRequest.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                  downloadRequest.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", downloadIntent);
                  startService(downloadRequest);
                }
                // Analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio188171");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Download only, with no autoplay. Non-downloadable items and live streams are skipped
        // without any message.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadDefault(audioItem.uri);
              } else {
                Intent taskIntent =
                    new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                               getApplicationContext(), AudioCacheService.class);
                taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                startService(taskIntent);
              }
            }
          }
          break;
        // Cancelling needs a bound cache service. There is no intent fallback here, unlike
        // download and delete.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrack(track);
          // Analytics
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio188171");
          break;
        case 16: // pause
          // Pause and stop act only when the service holds this list and the track is current.
          // The track itself is not sent, so the service acts on whatever is current.
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
              if (playlist.isCurrentIndex(track)) {
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
              if (playlist.isCurrentIndex(track)) {
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        // Reset writes progress 0 for the track's uri. When the track is the current one on the
        // service's matching list, playback is stopped first and the list is redrawn even without
        // a cache service. Any other track is redrawn only if the progress was actually written.
        case 18: // reset
          if (audioService != null && playlist != null) {
            int progress = 0;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(track)) {
              audioService.playerType = AudioManager.STREAM_MUSIC;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(track), progress);
              }
              refreshList = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(track), progress);
                refreshList = true;
              }
            }
            if (refreshList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent taskIntent =
                    new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                               getApplicationContext(), AudioCacheService.class);
                taskIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                startService(taskIntent);
              }
            }
          }
          break;
        // Group 6 stores the item and opens progress dialog 3. onPrepareDialog then starts the
        // matching info lookup.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      retval = true;
    } else {
      return super.onContextItemSelected(item);
    }
    return retval;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass runs first so the content view exists before the findViewById calls below.
    super.onCreate(savedInstanceState);
    // Must be set before onStart, which registers all three receivers with this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio188171_activity_title);

    // The stub is swapped to the radio controls layout before the play, pause and stop buttons are
    // looked up. NO_ID lets the inflated root keep the id from its own layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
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

    // recyclerView is dereferenced without a null check here and later in the receivers and in
    // playTrack, so the layout has to contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once; a value that is already set is kept.
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    boolean showTrackInfo = false;

    // A restored instance counts as showing track info when the dialog was up or a lookup was in
    // flight (trackInfoItem saved). That decision changes the max age passed to loadPlaylist
    // below.
    if (savedInstanceState != null) {
      // Load track info dialog assets if present
      showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showTrackInfo = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }
    // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the same track.
    // autoPlayPending is likewise set only on a fresh start that did not come from a notification.
    Intent startIntent = getIntent();
    boolean fromNotification = false;
    if (startIntent != null) {
      if (savedInstanceState == null) {
        autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // When the manager is not already loading, an expandable playlist is requested through LOAD
    // and the spinner is planned through needRefreshAction. Any other playlist is built here from
    // the four parallel resource arrays.
    if (!Radio188171_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio188171_track_types,
                                                 R.array.Radio188171_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 86400000 ms (24 hours) normally, and 0 while track info is being
        // restored.
        loadPlaylist(showTrackInfo || showingTrackInfo ? 0L : 86400000L);
      } else {
        // The folder, id and modes set here must agree with expandPlaylist, which builds the
        // manager's list the same way, so that both paths produce comparable playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio188171/radio_playlist_133";
        Playlist.PlaylistExpander sources = expander.addTracks(this, R.array.Radio188171_track_files,
                                                                R.array.Radio188171_track_titles,
                                                                R.array.Radio188171_track_descriptions,
                                                                R.array.Radio188171_track_types);
        sources.source = Playlist.PlaylistSource.AUTOMATIC;
        sources.shuffleMode = getPlaylistMode();
        sources.repeatMode = Playlist.RepeatMode.OFF;
        sources.id = getClass().getName();
        playlist = sources.build();
        refreshPlaylistView();
      }
    } else {
      // With a load already running, only a fresh start recomputes the flags. A restored state
      // keeps its saved flags, and a running expansion shows the spinner straight away.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                            R.array.Radio188171_track_types,
                                                                            R.array.Radio188171_track_files);
      }
      if (Radio188171_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The volume keys adjust the music stream while this screen has focus, which is the same
    // stream every play request names.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyToolbarColor to use the toolbar theme's text color, until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColor(-1);
  }

  /**
   * The three request codes identify the ringtone type through the permission callback. 50
   * identifies the system write-settings screen in onActivityResult.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
  public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Stores the request in the pending fields first. Without storage permission it either shows a
   * rationale dialog or asks the system directly, and the answer arrives in
   * onRequestPermissionsResult. With the permission already granted it sets the ringtone at once
   * and clears the pending fields.
   */
  private void requestRingtonePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Choosing OK in the rationale dialog triggers the system request. Cancel, any other button,
      // or dismissing the dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Request the permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored pendingRequestCode, which still equals requestCode unless
                // another request was made while the dialog was open.
                ActivityCompat.requestPermissions(Radio188171.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Permission granted
      switch (requestCode) {
        // The permission request code doubles as the ringtone type selector. Any other code sets
        // nothing but still clears the pending fields.
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Dialog 2 shows track info, and its inflated layout is kept in trackInfoView for
   * prepareTrackInfoDialog and for saving the scroll offset. Dialog 3 is an indeterminate progress
   * dialog shown while a lookup runs.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog retval;
    switch (id) {
      case 2: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View layout = layoutInflater.inflate(R.layout.audio_track_info, null);
        trackInfoView = layout;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        retval = builder.create();
        break;
      }
      case 3: {
        // Cancelling dialog 3 cancels the lookup and removes the dialog, so the next showDialog(3)
        // creates it again and onPrepareDialog starts a new lookup. Without a task the cancel
        // changes nothing.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        retval = dialog;
        break;
      }
      default:
        retval = super.onCreateDialog(id);
        break;
    }
    return retval;
  }

  /**
   * The refresh item is kept only while needRefreshAction is true. A spinner requested before the
   * menu existed is recorded in startProgressWhenReady and started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When the share action is visible it is always shown on the toolbar with the share icon.
    // Otherwise it is removed.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup and stops the blinker before the superclass runs. audioService is dropped
   * so no later callback uses it.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  /**
   * The playlist is handed over through a static setter instead of the intent, so
   * setCurrentPlaylist has to run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.SAVE", null, this,
                               Radio188171_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188171_playlist.json");
    Radio188171_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
   * PlaylistManagerReceiver. NOT_LOADED triggers a full expand.
   */
  private void loadPlaylist(long defaultTimeoutMillisecs) {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.LOAD", null, this,
                               Radio188171_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188171_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultTimeoutMillisecs);
    startService(intent);
  }

  /**
   * Items whose case leaves retval false, such as the two shuffle items, are also passed to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = false;
    // Handle item selection
    switch (item.getItemId()) {
      // Stop goes to the service whatever list it is playing, unlike the context menu stop, which
      // checks the list and the track.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        retval = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
        break;
      // The scroll position is saved before the expansion replaces the list, so
      // restoreListPosition can return to it.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio188171");
        retval = true;
        break;
      // While the service has a track, the text is its now-playing title plus the url for remote
      // items. For example, "X" with remote uri u gives listening_to("X") + " " + u. Otherwise the
      // playlist's current item is described, and an empty result falls back to the app name.
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          String tempTitle = audioService.getNowPlayingText();
          if (tempTitle != null && tempTitle.length() > 0 && !tempTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, tempTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (title.length() > 0) {
              title = title + " ";
            }
            title = title + currentItem.uri;
          }
        } else {
          // Without a current index on this playlist, the title stays empty and the generic text
          // is used.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            title = describeItem(currentItem);
          }
        }
        if (title.length() == 0) {
          // Set a generic message
          title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        retval = true;
        break;
      }
      // The shuffle items update both playlists and the stored preference but pass no toast text.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retval = true;
        }
        break;
      default:
        break;
    }
    return retval || super.onOptionsItemSelected(item);
  }

  /**
   * Sets the mode on both the activity's playlist and the service's playlist and stores it under
   * PLAYLIST_MODE, which getPlaylistMode reads before anything else.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Update playlists
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    // The service's list is updated even when it belongs to another screen.
    Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (aPlaylist != null) {
      aPlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getPlaylistMode call right afterwards already sees the
        // new value.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service is told through setRepeatMode, while the activity's playlist field is set
   * directly. The value is stored under REPEAT_MODE, which getRepeatMode reads when a playlist is
   * loaded.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Saves the scroll position and the playback state each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Does nothing until dialog 2 has been created, because trackInfoView is assigned in
   * onCreateDialog.
   */
  void prepareTrackInfoDialog() {
      // Each section is shown only when its text is non-empty. Otherwise heading, underline and
      // text are all hidden. onPrepareDialog and the track info pieces call it.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing or empty title shows the track_has_no_title string, so the title row is
          // never hidden.
          String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
          textView.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumUnderline = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearUnderline = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastUnderline != null) {
            shoutcastUnderline.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastUnderline != null) {
            shoutcastUnderline.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting delays the scroll until after the new text has been laid out. Scrolling
              // earlier would be limited by the previous content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
  }

  /**
   * Dialog 2 is filled from the stored fields. Dialog 3 starts the lookup that suits
   * trackInfoItem. Each lookup ends in showTrackInfo, either directly or through
   * Radio188171TrackInfoCallback.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      prepareTrackInfoDialog();
    } else if (id == 3) {
      // The item is copied to a final local so the listeners and posted runnables refer to it even
      // after showTrackInfo clears the field.
      final AudioItem currentItem = trackInfoItem;
      if (currentItem != null) {
        // A live stream is fetched with StreamInfoTask unless its uri is lastBadHtml, in which
        // case unknown info is shown at once without a network request.
        if (currentItem.type.isLiveStream()) {
          if (isNewHtml(currentItem.uri)) {
            trackInfoItem = currentItem;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              @Override
              public void onStreamInfo(StreamInfo info) {
                showTrackInfo(currentItem, info);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(currentItem.uri);
          } else {
            final StreamInfo info = StreamInfo.unknown();
            showTrackInfo(currentItem, info);
          }
        } else {
          trackInfoItem = currentItem;
          TrackInfoCallback listener = new Radio188171TrackInfoCallback(this, currentItem);
          // Asset items are read from the APK through a file descriptor. Any other item goes to
          // RemoteInfoTask with its uri.
          if (currentItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String assetName = currentItem.uri;
              // For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
              String assetFolder = playlist != null ? playlist.folder : "Radio188171/radio_playlist_133";
              if (assetFolder != null && !"".equals(assetFolder)) {
                assetName = assetFolder + "/" + assetName;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(assetName);
              task.execute(descriptor);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              final Handler handler = this.handler;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    StreamInfo info = StreamInfo.unknown();
                    showTrackInfo(currentItem, info);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(currentItem.uri);
          }
        }
      } else {
        // Without an item there is nothing to look up, so dialog 3 is removed on the next pass of
        // the handler.
        final Handler handler = this.handler;
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * false for null and for the uri recorded as lastBadHtml. For example, with lastBadHtml "u", the
   * uri "u" gives false and the uri "v" gives true.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Lookup results can arrive from task callbacks, so the dialog changes are posted to the
   * handler, which was created on the main thread. The fields are cleared first so a save in
   * between does not record a finished lookup as running.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    // Without a handler the result is dropped, but the lookup is still marked as finished.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // After the dialog is shown, a live stream that gave no info records its uri, so the
          // next request for that stream skips the network.
          if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && isNewHtml(item.uri)) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
  void clearTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  /**
   * Artist, album and year are always blanked here, so prepareTrackInfoDialog hides those
   * sections. Only title, stream status and description can be shown.
   */
  private void setTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcast;
    if (info != null && info != StreamInfo.unknown()) {
      String separator = System.getProperty("line.separator");
      // The song title, when present, is placed under the item title after a blank line. For
      // example, "Station" and "Song" give "Station", an empty line, then "Song".
      trackInfoTitle = info.getSongTitle().length() > 0
                       ? item.title + separator + separator + info.getSongTitle()
                       : item.title;
      // Five lines: online or offline (a nonzero status means online), current and unique
      // listeners, peak, maximum, and bitrate, each formatted by its own string resource.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The ringtone is set for the track stored in pendingTrackPosition. An empty result array means
   * the request was cancelled, and nothing is set.
   */
  @Override
  public void onRequestPermissionsResult(int index, String[] permissions, int[] grantResults) {
    switch (index) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(index, permissions, grantResults);
        break;
    }
    // The pending fields are cleared after every code, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }

  /**
   * Only an expandable playlist is refreshed here, and a content ad refresh is requested first.
   * The stored status chooses between re-expanding and loading with a 24-hour max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio188171_PlaylistManager.getStoredStatus(this);
      // Any other stored status leaves the current list as it is.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change. onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while dialog 2 is showing. Otherwise it is
   * not written, and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The key names here must match the getString and getInt calls in onCreate exactly.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binding the audio service with the START action creates the service if needed, and the result
   * arrives in audioConnection. The cache binding stores bindService's return value, so onStop
   * unbinds only a binding that actually succeeded.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The stored player type is read each time the screen starts, although the intents below
    // always name STREAM_MUSIC.
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceStarted blocks a second bind while the first connection is still pending.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBindRequested) {
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio188171.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null. onStop unregisters each
    // one and sets it back to null, which keeps registration one-to-one.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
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
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Has effect only when audioService is already set and holds this playlist. On a first start,
    // onServiceConnected repeats the call once the service is bound.
    syncPlaybackUi();
  }

  /**
   * Teardown mirrors onStart: save, cancel the cache sync, stop the progress updates, unbind both
   * services, unregister the three receivers, and drop cached views so they are looked up again
   * after restart.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Saving is skipped while the manager is already saving, so overlapping saves of the same file
    // are not started.
    if (playlistExpandable && !Radio188171_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // Unbinding also happens when the bind was requested but never connected, which covers the
    // window where serviceStarted is true and serviceBound is false.
    if (serviceBound || serviceStarted) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    // cacheService is cleared here so that menu actions fall back to AudioCacheService intents
    // while the screen is stopped.
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBindRequested = false;
      cacheBound = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // trackTitleView and seekBar are set to null so the next use looks them up again, and
    // syncPlaybackUi restores the title because the view field is null.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Acts only when the service holds this playlist. It writes the title (only when the title view
   * has not been looked up yet), the position and the button states, and while playing it
   * schedules progressUpdater.
   */
  private void syncPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        // A position of -1 means there is none, and it is shown as 0:00.
        int position = audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Callbacks are removed before posting, so only one progressUpdater chain runs. The first
        // update comes one second later.
        if (audioService.isPlaying()) {
          // Start updating the progress bar
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * -1 means no user color. The last swatchColor is then kept and applied again, and the controls
   * background is left unchanged.
   */
  @Override
  protected void onToolbarSwatchReady(int userColor, int swatchColor) {
    // save the color defined by the swatch
    if (userColor != -1) {
      this.swatchColor = userColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyToolbarColor(swatchColor);
  }

  /**
   * -1 selects the toolbar theme's text color when the theme attribute resolves. Otherwise
   * currentColor keeps its previous value. toolbarColor becomes the theme accent, with
   * currentColor as the fallback.
   */
  private void applyToolbarColor(int userColor) {
    if (userColor == -1) {
      final int toolbar_theme_resource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbar_theme_resource != 0) {
        Context theme = ThemeUtils.getThemedContext(this, toolbar_theme_resource);
        userColor = ThemeUtils.getTextColor(theme);
        currentColor = userColor;
      }
    } else {
      currentColor = userColor;
    }
    toolbarColor = currentColor;
    // The theme attribute is resolved a second time because the accent lookup runs for every
    // color, not only for -1.
    final int toolbar_theme_resource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbar_theme_resource != 0) {
      Context theme = ThemeUtils.getThemedContext(this, toolbar_theme_resource);
      toolbarColor = ThemeUtils.getAccentColor(theme, currentColor);
    }
    // The play, pause and stop icons and both text views are tinted with currentColor. Views that
    // are absent from the layout are skipped.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(currentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(currentColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Defaults to true when TelephonyManager is unavailable. PHONE_TYPE_NONE, as reported on devices
   * without telephony, gives false.
   */
  private boolean hasPhoneService() {
    boolean retval = true;
    // See if we're a phone
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      int phoneType = manager.getPhoneType();
      // Used both when building the menu and again in setRingtone, so the ringtone type needs
      // telephony support at both points.
      retval = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return retval;
  }

  /**
   * Before Android 6.0 the write-settings permission is granted at install time, so this is true.
   * From 6.0 on, the user's choice on the system screen decides.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stores the request and asks for confirmation. OK opens the system write-settings screen for
   * this package, and its result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    // Request the permission
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // The settings action has no result data. onActivityResult checks canWriteSettings
            // again instead of reading the result code.
            Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            myIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
            startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   * Dismissing the dialog goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Null or empty text shows nothing. The first call creates the shared toast.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }

  /**
   * Pause is shown only while playing and while the service holds this list. Otherwise play is
   * shown. For example, isPlaying true with another screen's list gives the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean hasPlaylist = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(hasPlaylist ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(hasPlaylist ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so the saved state and the
   * Stopped check still see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The time view is looked up on first use. Later calls reuse the field until onStop, which
   * leaves this view cached.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Despite its name, this is true whenever the service holds a list that matches this one,
   * whatever the playback state.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * The checks run in order: storage mounted, playlist present, index valid, item not a live
   * stream. Each failure shows its own toast. The work itself is done by SetRingtoneService, which
   * receives the item, folder and type, and SetRingtoneReceiver listens for the outcome.
   */
  private void setRingtone(int index, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // A plain ringtone needs telephony. Notification and alarm sounds are allowed on any
            // device.
            if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              // Launch a task to get this one done...
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any type other than the three RingtoneManager constants. The callers here pass only
   * those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String retval = "";
    int typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    retval = getString(typeName);
    return retval;
  }

  /**
   * Always returns "radio_event".
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }


  /**
   * Created while the activity is constructed on the main thread, so posted runnables touch views
   * on that thread.
   */
  private final Handler handler = new Handler();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Replaced on load and expand, and when the activity adopts the service's matching instance in
   * onServiceConnected.
   */
  private Playlist playlist;
  private TrackInfoTask infoTask;
  /**
   * -1 means no explicit track. It is set only from the starting intent on a fresh start.
   */
  private int autoPlayTrack = -1;
  /**
   * Cached title view. onStop and playTrack set it to null so that syncPlaybackUi refreshes the
   * title text.
   */
  private TextView trackTitleView;
  private AudioService audioService;
  /**
   * Cancelled and cleared in onStop, so no sync result arrives after the screen stops.
   */
  private CacheSyncTask syncTask;
  private boolean cacheBound;
  /**
   * Holds bindService's result for the cache service and decides whether onStop unbinds.
   */
  private boolean cacheBindRequested;
  /**
   * Remembers a spinner request made while refreshItem was still null. onCreateOptionsMenu honours
   * it once the item exists.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  /**
   * Decides whether the menu keeps the refresh item. It is restored from the saved state and set
   * for expandable playlists.
   */
  private boolean needRefreshAction;


  /**
   * Flipped on every blink tick. Its current value decides the visibility set on that tick.
   */
  private boolean blinkVisible = false;

  // blinks the current time view on and off
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      // For example, starting from false, the first tick hides the time and sets the flag to true,
      // and the next tick shows it again. Without the time view the flag does not change.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private AudioCacheService cacheService;

  /**
   * Reschedules itself every 1000 ms while the service reports that it is playing, posted on the
   * seek bar when present and otherwise on the time view. The chain ends at the first tick after
   * playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // The seek bar and the time are updated before the play check, so the final position is
          // still shown on the tick where playback has just stopped.
          if (audioService.isPlaying()) {
            // update the progress bar again each second
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // update the progress bar again each second
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;

  /**
   * Transport and mode buttons. Play, pause and stop go through service intents. Previous and next
   * go through the service only while it holds this list. The shuffle and repeat indicators change
   * the stored modes.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    final int clickId = view.getId();
    // Play hands this playlist to the service before sending PLAY, so the service starts this list
    // even when it was holding another one.
    if (clickId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioManager.STREAM_MUSIC;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The current index of this playlist is sent, or 0 when there is no playlist.
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188171");
      }
    } else if (clickId == R.id.pause) {
      // Pause and stop act on whatever the service is playing and return early without a bound
      // service.
      if (audioService == null) return;
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
    } else if (clickId == R.id.stop) {
      if (audioService == null) return;
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    } else if (clickId == R.id.prev) {
      // While the service plays this list, it moves the track itself. Otherwise only the local
      // selection changes and the rows are redrawn, and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      playlist.previous();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if (clickId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      playlist.advance(Playlist.AdvanceMode.MANUAL);
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if (clickId == R.id.indicator_shuffle) {
      // The toggle starts from getPlaylistMode, which reads the stored preference first, so the
      // button follows the last saved mode.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (clickId == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
      // step. With no playlist or no mode set, the cycle starts from OFF.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * After the write-settings screen, a pending ringtone request is resumed when settings can now
   * be written, and dropped otherwise. Every request code still reaches the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // re-request write external storage permission
          if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
            requestRingtonePermission(pendingRequestCode, pendingTrackPosition);
          }
        } else {
          // no can do; abort selection
          pendingRequestCode = -1;
          pendingTrackPosition = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist and pass it
   * to the service, NOT_LOADED falls back to expanding from resources, and an expansion error
   * hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, so it compares the service's list with the list
        // shown before the load. A service with no list counts as playing this one.
        boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio188171_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Repeat comes from getRepeatMode on load. Shuffle comes from getPlaylistMode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs before the view refresh, so the current index it carries over
          // is already set when the adapter redraws.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          // The list is set on the service a second time here, even when syncServicePlaylist
          // returned early because the service's list did not match.
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          syncPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the playlist is rebuilt from the resource arrays, and
        // the manager saves it afterwards.
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as LOADED but without saving, because expandPlaylist already asks the
        // manager to save after expanding. The spinner is hidden even when no new list arrived.
        boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio188171_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        hideRefreshAction();
      } else if ("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Download and display has failed
        String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The STATUS extra has to name a PlaylistStatus constant, otherwise valueOf throws. Only
          // ERROR_EXPANDING changes anything here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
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

  // Hands a freshly loaded playlist to the service, keeping the track that is currently playing
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service has no list it simply receives the new one. Both callers have already
    // assigned the new list to `playlist`, so the equality check below compares the service's list
    // with the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist aPlaylist = audioService.getPlaylist();
      if (aPlaylist != null) {
        Playlist.prepare();
        // A service list that is neither equal to the new list nor matching it belongs elsewhere.
        // The method then returns and leaves the service untouched.
        if (!aPlaylist.isEqualTo(playlist)) {
          if (!aPlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's current index is kept when it still points at the item being played.
          // Otherwise the item is looked up in the new list, first as an item and then by its uri.
          // For example, a current item found at index 5 of the new list moves the selection to 5.
          int newIndex = aPlaylist.getCurrentIndex();
          // With no current item the index becomes -1, and the new list's own current index is
          // left unchanged.
          if (newIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem aItem = audioService.getCurrentItem();
            if (aItem != null) {
              newIndex = newPlaylist.indexOf(aItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(aItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The playback state is copied so that rows of the new list show the right status straight
        // away.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // STREAM_MUSIC is set again on every handover, matching every other place where this screen
      // gives a list to the service.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  /**
   * The adapter is created once, with this activity as all three listeners. Later loads only swap
   * its playlist. Auto-play is decided after the scroll position has been restored.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_radio188171));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the saved first visible row, including after a reload has replaced the list.
    restoreListPosition();

    // Auto-play needs both the playlist and the connected service. Otherwise it waits for
    // onServiceConnected, which runs the same check.
    if (playlist != null && audioService != null) {
      // See if we need to start playing a new track from the stream
      if (autoPlayTrack >= 0) {
        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
        // A requested track is played only when the service is stopped, or paused on another list.
        // Both pending requests are cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no explicit track and no pending request there is nothing to play, and the method
        // returns before the flag reset.
        if (!autoPlayPending) {
          return;
        }
        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
          playTrack(0);
        }
      }
      // Cleared once both the playlist and the service are present, whether or not a track
      // actually started.
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file holds the shuffle and repeat modes. restoreListPosition and
   * saveListState use the activity's own getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of sources: the stored preference, then this playlist's mode, then the service's mode,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // A stored name that no longer matches a ShuffleMode constant makes valueOf throw.
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // Without a stored name the repeat mode is OFF. Every load and expand applies this value to
    // the new playlist.
    return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
  }

  /**
   * Seeds the manager with a list built from an expander carrying only the folder, modes and id.
   * The intent carries the four array resource ids and the file name, and the result returns as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188171.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Radio188171_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio188171/radio_playlist_133";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // The static hand-off has to happen before startService, the same as in savePlaylist.
    Radio188171_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188171_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188171_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188171_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188171_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188171_playlist.json");
    // Asks the manager to write the expanded list to the JSON file, so that the next loadPlaylist
    // can find it.
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Scrolls to the stored listIndex, or to the top when none has been saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row. When no row is fully visible the result is -1, which is
   * stored as 0. The playback state and current index are stored only when a playlist exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * `command` is a track index. It is set on the activity's playlist even when nothing is sent
   * afterwards, which happens when the service is missing or the adapter has no item at that
   * index.
   */
  private void playTrack(int command) {
    if (playlist != null) {
      playlist.setCurrentIndex(command);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read from the adapter, which refreshPlaylistView keeps on the same playlist as
    // the activity.
    AudioItem audioItem = adapter != null ? adapter.getItem(command) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", command);
      startService(intent);

      // Clearing the cached view makes syncPlaybackUi write the new track's title.
      trackTitleView = null;

      // Before the first connection, the PLAY intent also serves as the bind intent, and
      // onServiceConnected then syncs the controls. An existing binding syncs them at once.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }

    }
  }

  /**
   * With a menu item the spinner expands at once and no request is stored. Without one,
   * startProgressWhenReady is set to true and onCreateOptionsMenu starts the spinner later.
   */
  private void showRefreshAction() {
    boolean add = true;
    if (refreshItem != null) {
      add = false;
      MenuItemCompat.expandActionView(refreshItem);
    }
    startProgressWhenReady = add;
  }

  /**
   * Collapses the spinner when the item exists and always forgets any stored request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The last user color from onToolbarSwatchReady. It is 0 until the first swatch arrives with a
   * color.
   */
  private int swatchColor;

}
