/*
 * Runs a radio playlist screen: it shows the tracks of a Playlist in a RecyclerView, drives a
 * bound AudioService for playback and a bound AudioCacheService for per-track download state, and
 * asks Radio77650_PlaylistManager to load, expand or save the playlist. The playlist field is the
 * shared hub: onCreate builds it from resource arrays or requests a load, the
 * PlaylistManagerReceiver replaces it when the manager broadcasts, and each replacement is pushed
 * into the service while its current index and playback state are kept. onStart binds both
 * services and registers the local receivers, and onStop undoes every one of these steps. Playback
 * state changes come back as broadcasts that update the title, time, seek bar and buttons. Track
 * info dialogs, ringtone setting with a two-step permission flow, and sharing hang off the row
 * context menu.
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
import android.support.annotation.ColorInt;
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

/**
 * Activity that also serves as the click listener for the player buttons and as the row click and
 * context menu listener for PlaylistAdapter, so every list interaction lands in onClick,
 * onItemClick, onCreateContextMenu or onContextItemSelected.
 */
public class Radio77650 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  public Radio77650() {
  }

  /**
   * Handles the playlist manager's local broadcasts. LOADED and EXPANDED both swap in the
   * manager's current playlist and sync it into the service; LOADED also saves it, while EXPANDED
   * relies on the expand request's SAVE_AFTER_EXPANDING extra. NOT_LOADED falls back to expanding
   * from resources, and an ERROR carrying ERROR_EXPANDING hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      PlaylistStatus status = null;
      boolean repeatAutoPlay = false;

      // repeatAutoPlay is decided against the playlist shown before the swap: it is true when the
      // service has no playlist or holds one that matches the old list, so the service may take
      // the new one even if the sync block below breaks out.
      if ("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null) {
          Playlist svcPlaylist = audioService.getPlaylist();
          if (svcPlaylist == null || svcPlaylist.matches(playlist)) {
            repeatAutoPlay = true;
          }
        }
        // Loaded playlists take the stored repeat mode and the shuffle mode from getPlaylistMode.
        Playlist.RepeatMode saveRepeatMode = getRepeatMode();
        Playlist.ShuffleMode saveShuffleMode = getPlaylistMode();
        // The manager keeps the loaded playlist in a static slot; a null here means nothing usable
        // was loaded, and the activity keeps its old list untouched.
        Playlist loadedPlaylist = Radio77650_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Stored user choices override whatever modes came with the loaded file, so a reload
          // does not reset shuffle or repeat.
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          Playlist audioPlaylist = playlist;
          // Labelled block: break syncService skips the hand-over to the service, leaving the
          // service on the playlist it already plays.
          syncService:
          if (audioService != null && audioPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
              Playlist.prepare();
              // When the two lists match but differ in content, the service's position is carried
              // over. For example, the service is at index 3 playing item X; if index 3 no longer
              // holds X, X is searched in the new list first as an item and then by URI, and if
              // found at 5 the new list gets current index 5. If X is not found the index stays
              // -1, isValidIndex rejects it, and the new list's own index is kept.
              if (!svcPlaylist.isEqualTo(playlist)) {
                // Leave the service alone when it holds another playlist
                if (!svcPlaylist.matches(audioPlaylist)) break syncService;
                int currentIndex = svcPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  currentIndex = -1;
                  if (currentItem != null) {
                    currentIndex = audioPlaylist.indexOf(currentItem);
                    if (currentIndex == -1) currentIndex = audioPlaylist.indexOfUri(currentItem.uri);
                  }
                }
                if (audioPlaylist.isValidIndex(currentIndex)) audioPlaylist.setCurrentIndex(currentIndex);
              }
              // Copying the service's state lets the list rows show the track as playing or paused
              // right after the swap.
              audioPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the new list here unless the block broke out; playerType
            // is reset alongside every setPlaylist in this class.
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }

          // setupList rebinds the adapter to the new list and may start auto-play; savePlaylist
          // then publishes the list through the manager's static slot and writes it to
          // PERSISTENT_PLAYLIST.
          setupList();
          savePlaylist();

          // audioService is non-null whenever repeatAutoPlay is true, because the flag is only set
          // inside the audioService null check above.
          if (repeatAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }

          updateNowPlaying();
          // A paused service should not leave the elapsed time blinking, so the blinker is stopped
          // after updateNowPlaying.
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.stop();
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the list is rebuilt from the resource arrays; the
        // result comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap and service sync as the LOADED branch, without the save step.
        if (audioService != null) {
          Playlist svcPlaylist = audioService.getPlaylist();
          if (svcPlaylist == null || svcPlaylist.matches(playlist)) {
            repeatAutoPlay = true;
          }
        }
        Playlist.RepeatMode saveRepeatMode = getRepeatMode();
        Playlist.ShuffleMode saveShuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio77650_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          Playlist audioPlaylist = playlist;
          syncService:
          if (audioService != null && audioPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
              Playlist.prepare();
              if (!svcPlaylist.isEqualTo(playlist)) {
                // Leave the service alone when it holds another playlist
                if (!svcPlaylist.matches(audioPlaylist)) break syncService;
                int currentIndex = svcPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  currentIndex = -1;
                  if (currentItem != null) {
                    currentIndex = audioPlaylist.indexOf(currentItem);
                    if (currentIndex == -1) currentIndex = audioPlaylist.indexOfUri(currentItem.uri);
                  }
                }
                if (audioPlaylist.isValidIndex(currentIndex)) audioPlaylist.setCurrentIndex(currentIndex);
              }
              audioPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }

          setupList();

          if (repeatAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        // The spinner is hidden even when the manager returned no playlist, so a failed expand
        // still ends the refresh animation.
        hideRefreshAction();
      } else if ("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra is a PlaylistStatus name parsed with valueOf, which throws
        // IllegalArgumentException for any other text; only ERROR_EXPANDING changes the UI.
        String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:   hideRefreshAction();   break;
          }
        }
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
   * Relays AudioService broadcasts into the player controls, but only while the service is playing
   * this activity's playlist, so broadcasts about another playlist leave this screen unchanged.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingPlaylist()) {
        if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
          // The STATE extra must hold a PlaybackState constant name; valueOf below turns it into
          // the enum for the switch.
          String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
          intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

          switch (playbackState) {
            // Preparing resets the seek bar and time to zero and starts the blinking elapsed time
            // until playback begins.
            case Preparing:
              if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
              updateControls(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) seekBar.setProgress(0);
              setTimeText("0:00");
              break;
            // Playing refreshes title and time from the service and keeps the time blinking.
            case Playing:
              updateNowPlaying();
              updateControls(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused only swaps the buttons and stops the blinker; the time text keeps whatever
            // visibility the last blink left.
            case Paused:
              updateControls(false);
              if (blinker != null) blinker.stop();
              break;
            case Stopped:
              // seekBar is looked up lazily here because onStop clears the cached reference.
              if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updateControls(false);
              if (blinker != null && timeCurrentView != null) {
                blinker.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
          }

          // Redrawing every row lets the adapter show the new playback state on the current track.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();

        } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
          // The position extra defaults to 0 and drives both the seek bar and the formatted time;
          // without a seek bar only the text is updated.
          if (seekBar != null) {
            int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }

        } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
          // An empty now-playing text is replaced by the no_track string so the title view is not
          // left blank.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              nowPlaying = "";
          }
          setTrackTitle(nowPlaying);

        } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
          // The service's error message replaces the track title; an ERROR without a message
          // leaves the title as it was.
          String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
          if (error != null) setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that brings the cache service's per-item flags and states in line with the
   * network and the player. A flagged item stays flagged only with its cached file
   * present. A downloaded item is flagged under those conditions and reset to NONE otherwise. The
   * result tells onPostExecute whether to redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground reads owner's playlist and services on
     * a background thread from its first line.
     */
    Radio77650 owner;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // The null check uses this snapshot, but the loops below read owner.playlist again, so a
      // playlist swapped on the UI thread during the pass is what gets scanned.
      Playlist playlist = owner.playlist;

      if (playlist != null && owner.audioCacheService != null) {
        // Connectivity is sampled once per pass; a connection change mid-pass is seen only on the
        // next run.
        boolean connected = NetworkState.isConnected();

        if (owner.audioService != null) {
          // True when the service plays a list matching this one; only then is the service's
          // current item compared with each row.
          boolean music_list_is_current_song = owner.playlist.matches(owner.audioService.getPlaylist());
          // AudioItem.empty() stands in for the current item when the service plays another list,
          // so isSameAs can be called without a null item.
          AudioItem currentItem = music_list_is_current_song ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          // The loop checks isCancelled on every item so onStop's cancel ends the scan early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;

            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if (owner.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              // A flagged item whose file has vanished is unflagged, which marks the pass as
              // changed.
              if (cacheItem.cached) {
                if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                  owner.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (owner.isCachedFilePresent(cacheItem.fileName)) {
                  owner.audioCacheService.setItemFlag(uri, true);
                } else {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // prevState is read from the same CacheItem fetched above, after the flag and status
              // calls.
              CacheItem.CacheState prevState = cacheItem.state;
              // QUEUED items start downloading once connected, but only downloadable items that
              // are not live streams.
              if (connected && prevState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  owner.audioCacheService.downloadDefault(item.uri);
              } else if (((prevState == CacheItem.CacheState.PLAYING)
                      || (prevState == CacheItem.CacheState.STREAMING))
                  && (!music_list_is_current_song || !isCurrentItem)) {
                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's state follows the service: STREAMING or PLAYING while playing,
            // PAUSED when paused, and no change when stopped. This runs whether or not the cache
            // service tracks the URI.
            if (music_list_is_current_song && isCurrentItem) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else {
                if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the file checks run; no playback states are touched.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;

            String uri = item.uri;
            if (owner.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                // continue skips the changed flag, so items whose state already matches their
                // files do not trigger a redraw.
                if (owner.isCachedFilePresent(cacheItem.fileName)) continue;
                owner.audioCacheService.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                if (owner.isCachedFilePresent(cacheItem.fileName)) {
                  owner.audioCacheService.setItemFlag(uri, true);
                } else {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService cacheService = owner.audioCacheService;
      }
      // The boolean is boxed into the Object result that onPostExecute casts back to Boolean.
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // onPostExecute runs on the UI thread, so the adapter can be notified here; a cancelled task
      // or a pass with no changes leaves the list alone.
      if (!isCancelled() && changed) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Cancelled and cleared in onStop so a scan does not outlive the bound cache service.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated in onCreateDialog(2); prepareTrackInfo and onSaveInstanceState read it, and it stays
   * null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text; saved in the bundle, zeroed when new info arrives, and
   * applied in a posted scrollTo.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by showTrackInfo, saved and restored through the bundle, and
   * rendered by prepareTrackInfo; an empty or null value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info fetch is running; set before showDialog(3) and cleared when the fetch ends or
   * is cancelled. A non-null value in saved state marks info as pending in onCreate.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A URI compared against live-stream URIs in isDifferentFromLastBad; when equal, no stream info
   * fetch is started and unknown info is shown instead. Volatile for cross-thread reads.
   */
  volatile String lastBadHtml;
  private int toolbarColor;
  /**
   * Mirror of the title text, set by setTrackTitle and saved in the bundle so the title survives
   * recreation.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and nulled in onDestroy; most methods check it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBindRequested holds bindService's result, so onStop unbinds only a bind that was
   * accepted; cacheBound follows the connection callbacks.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Whether the track resource arrays need the manager's expand step; decides between loading a
   * saved playlist and building one directly, and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh launch not opened from a notification; starts track 0 once a playlist and
   * service are both ready, then cleared.
   */
  private boolean autoPlayPending;
  private boolean configChangePending;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
   * it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; cleared by its OK button or cancel, and restored from
   * the bundle.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by the adapter; it may be the same instance the service holds after
   * onServiceConnected adopts the service's copy.
   */
  private Playlist playlist;
  private CacheSession pendingMetadataFetch;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate stores AppUtils.getAppNameResId in it; then passed to AppUtils.getAppName
   * for share fallbacks.
   */
  int themeColor = -1;
  /**
   * -1 when idle; otherwise 1, 2 or 3 for ringtone, notification or alarm, used as the permission
   * request code together with the row index below.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so rapid mode toggles replace the text instead of queueing toasts.
   */
  private Toast toast = null;

  private int currentColor = -536870913;
  @ColorInt
  private int tintColor = -536870913;

  /**
   * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does not
   * bind twice and onStop unbinds even a pending bind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Taken only on a
   * fresh start and consumed once.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it aligns the service and activity playlists and runs
   * any pending auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes from the binder's serviceRef; the later null checks cover a missing
      // reference.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) blinker.stop();
        }
      }

      // An empty service takes this list without auto-play; a matching list makes the activity
      // adopt the service's instance, so both sides and the adapter share one object and one
      // current index.
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(svcPlaylist)) {
          playlist = svcPlaylist;
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(svcPlaylist);
        }

        // && binds tighter than ||: auto-play is allowed when the service is stopped, or when it
        // is paused on a list that does not match this one.
        boolean canAutoPlay = audioService.isStopped()
            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
        // A requested track wins over the generic pending start; both flags are cleared even when
        // auto-play is not allowed, so it is attempted only once.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference is kept until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The cache service first switches to the shared audio_cache.dat file and then loads this
      // activity's own cache file if present.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      String playlistCache = "audio_cache.dat";
      audioCacheService.switchCurrentFile(playlistCache);
      audioCacheService.loadFileIfAvailable("Radio77650_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Any pending metadata fetch belongs to the lost connection and is dropped.
      pendingMetadataFetch = null;
    }
  };

  /**
   * Builds the share text for one item. With title "Song", artist "A", no album and year "1999" it
   * gives "Song (A, 1999)"; with only album "B" and year "1999" it gives "Song (B, 1999)"; with
   * none of the three it gives just "Song".
   */
  private String nowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying = title + " (";
          if (hasArtist) {
            nowPlaying += artist;
            if (hasAlbum) nowPlaying += ", " + album;
            if (hasYear) nowPlaying += ", " + year;
          } else if (hasAlbum) {
            nowPlaying += album;
            if (hasYear) nowPlaying += ", " + year;
          } else if (hasYear) {
            nowPlaying += year;
          }
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }

        // Remote items also carry their URI, separated by a space, e.g. "Song (A) " followed by
        // the URI.
        if (item.isRemote()) {
          if (nowPlaying.length() > 0) nowPlaying += " ";
          nowPlaying += item.uri;
        }
      } else {
        // Without a title the URI alone is used, whether or not the item is remote.
        String url = item.uri;
        if (url != null && url.length() > 0) nowPlaying = item.uri;
      }
    }
    // The text is wrapped in listening_to. Without a title or URI it is "", so callers fall back
    // to the app name.
    return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
  }

  /**
   * True only when the service exists and holds a playlist that matches this one.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Selects the index in this playlist, then asks the service to play it with a start intent. The
   * adapter lookup doubles as the range check: when it has no item, or there is no service, only
   * the selection changes.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem startItem = adapter != null ? adapter.getItem(index) : null;
    if (startItem == null || audioService == null) return;
    audioService.setPlaylist(playlist);
    audioService.playerType = AudioManager.STREAM_MUSIC;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(audioService.getPlayAction(),
        null, Radio77650.this, audioService.getClass());
    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
    startService(intent);
    // Clearing the cached view makes updateNowPlaying refetch it and set the title, since it sets
    // the title only when trackTitleView is null.
    trackTitleView = null;
    // When not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
    // the screen.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateNowPlaying();
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;
    // The view is looked up lazily because onStop and playTrack clear the cached reference.
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String position) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(position);
    }
  }

  /**
   * False when there is no cache service or the name is empty; otherwise the service maps the name
   * to a path that is checked on disk.
   */
  private boolean isCachedFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Label used in the storage and live-stream error toasts; any type other than the three
   * RingtoneManager types throws IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int ringtoneType) {
    String label;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return label;
  }

  private static String analyticsEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Seeds the manager's static slot with an empty playlist carrying this activity's folder, id and
   * shuffle mode, then asks the manager to fill it from the four resource arrays and save the
   * result. The reply arrives as PLAYLIST_EXPANDED or ERROR; the spinner shown here is hidden on
   * either.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio77650_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Radio77650/radio_playlist_40";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    // Repeat starts OFF here; the receiver applies the stored repeat mode when the expanded list
    // arrives.
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio77650_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio77650_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio77650_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio77650_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio77650_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PERSISTENT_PLAYLIST);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private static final String PERSISTENT_PLAYLIST = "Radio77650_playlist.json";

  /**
   * Asks the manager for the saved playlist with an age limit in milliseconds; the reply is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.action.LOAD", null,
        Radio77650.this, Radio77650_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PERSISTENT_PLAYLIST);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.action.SAVE", null,
        Radio77650.this, Radio77650_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PERSISTENT_PLAYLIST);
    // The playlist is put in the manager's static slot before the service starts, because the SAVE
    // intent carries only the file name.
    Radio77650_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter the first time and swaps the playlist into it afterwards, restores the
   * scroll position, then runs any pending auto-play. Without a playlist or service the auto-play
   * flags are left set for onServiceConnected.
   */
  private void setupList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio77650);
      recyclerView.setAdapter(listAdapter);
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      boolean isSamePlaylist = false;
      // Auto-play runs here only if the service is stopped, or is paused on a different playlist.
      // autoPlayTrack and autoPlayPending are cleared either way, so a skipped start is not
      // retried in onServiceConnected.
      if (autoPlayTrack >= 0) {
        Playlist svcPlaylist = audioService.getPlaylist();
        isSamePlaylist = playlist.matches(svcPlaylist);
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused() && !isSamePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        Playlist svcPlaylist = audioService.getPlaylist();
        isSamePlaylist = playlist.matches(svcPlaylist);
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused() && !isSamePlaylist) {
          playTrack(0);
        }
      } else {
        // Nothing pending: returns before autoPlayPending is touched.
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs() {
    // This fixed-name file holds shuffle and repeat modes, while list position uses
    // getPreferences, which is private to this activity.
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A saved PLAYLIST_MODE wins; otherwise the current playlist's mode, then the service's, then
   * SEQUENTIAL. The saved text must be a ShuffleMode name for valueOf.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);

    if (mode == null) {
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
   * Unlike shuffle, there is no fallback to the playlist or service: without a saved value the
   * mode is OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
  }

  /**
   * Sets the mode on both the activity's and the service's playlist, which may be one object, then
   * persists it with commit so a reload in the receiver reads the new value.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (info != null && info.length() > 0) showToast(info);
  }

  /**
   * The service gets the mode through setRepeatMode rather than by writing its playlist field,
   * then the activity copy and the preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String info) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (info != null && info.length() > 0) showToast(info);
  }

  /**
   * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
   * current index. restoreListPosition reads back only the row.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentPosition == RecyclerView.NO_POSITION) currentPosition = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Refreshes title, time and buttons from the service, but only while it plays this playlist. A
   * position of -1 shows "0:00".
   */
  private void updateNowPlaying() {
    if (audioService == null || !isPlayingPlaylist()) return;
    if (audioService.hasTrack()) {
      if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
      int position = audioService.getPosition();
      if (position != -1) {
        setTimeText(TimeFormatter.format(position));
      } else {
        setTimeText("0:00");
      }
      // removeCallbacks before postDelayed keeps a single one-second progress loop running even
      // when this method runs repeatedly.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.removeCallbacks(progressRunnable);
        timeCurrentView.postDelayed(progressRunnable, 1000);
      }
    } else {
      setTimeText("0:00");
    }
    updateControls(audioService.isPlaying());
  }

  /**
   * Shows pause and hides play only when the argument says playing and the service plays this
   * playlist; in every other case play is shown.
   */
  private void updateControls(boolean playing) {
    boolean paused = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (paused) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (paused) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * If the menu is not built yet the request is remembered in startProgressWhenReady and replayed
   * by onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE blocks the
   * ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  private boolean blinkVisible = false;
  private final Handler uiHandler = new Handler();

  /**
   * Each run flips the elapsed-time view between visible and invisible, giving the blinking time
   * shown while preparing or stopped.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position about once per second and reposts itself only while the service is
   * playing; it posts on the seek bar when one is cached and on the time view otherwise. A
   * position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
    if (text == null || text.length() == 0) return;
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; a back-press
   * cancel goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create()
        .show();
  }

  private boolean canWriteSettings() {
    // WRITE_SETTINGS is checked through Settings.System.canWrite only from Android M on; earlier
    // versions report it as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else  {
      return true;
    }
  }

  /**
   * First step of the ringtone flow when settings cannot be written: stores the pending action and
   * row, then offers the system write-settings screen for this package. Its result returns to
   * onActivityResult with request code 50; declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission(final int actionType, final int pendingIndex) {
    pendingRequestType = actionType;
    pendingTrackIndex = pendingIndex;
    String rational = getString(R.string.write_settings_permission_request);
    showPermissionDialog(rational, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
            startActivityForResult(permissionIntent, 50);
            break;
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Second step: ensures WRITE_EXTERNAL_STORAGE, using the action type (1 ringtone, 2
   * notification, 3 alarm) as the request code so onRequestPermissionsResult can map the grant
   * back. With the permission already held it runs setAsSound at once and clears the pending pair.
   */
  private void requestRingtonePermission(final int actionType, final int pendingIndex) {
    pendingRequestType = actionType;
    pendingTrackIndex = pendingIndex;
    int permission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String rational = getString(R.string.file_save_permission_request);
        showPermissionDialog(rational, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestType is read when OK is pressed; it was set at the top of this
                // method to actionType.
                ActivityCompat.requestPermissions(Radio77650.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestType);
                break;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            actionType);
      }
    } else {
      switch (actionType) {
        case 1:
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Validates in order: external storage mounted, a playlist, a valid item, not a live stream, and
   * for ringtones a telephony device. Each failure shows a long toast and returns; otherwise
   * SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setAsSound(int index, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
          ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void applyThemeColors(@ColorInt int color) {
    // -1 asks for the toolbar theme's text color; when the theme attribute resolves to 0,
    // currentColor keeps its previous value.
    if (color == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        currentColor = color;
      }
    } else {
      currentColor = color;
    }
    // The tint defaults to the text color and becomes the toolbar theme's accent when that theme
    // exists.
    tintColor = currentColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), currentColor);
    }

    // Each player control is tinted only if present in the inflated controls layout.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(currentColor);
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(currentColor);
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void onToolbarSwatchReady(@ColorInt int swatch, @ColorInt int parentColor) {
    // A swatch of -1 leaves the controls' background as it is; the parent color then drives the
    // text and icon tint.
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(parentColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent is delegated to the shared ParentChecker with the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio77650_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters: the controls stub is inflated before the buttons are looked up, the
    // RecyclerView and layout manager exist before setupList can run, and saved state is read
    // before deciding how to load the playlist.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio77650_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The stub is replaced by radio_controls; with NO_ID as inflated id the inflated layout
      // keeps its own root id.
      stub.setLayoutResource(R.layout.radio_controls);

      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // recyclerView is dereferenced straight away, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppUtils.getAppNameResId(this);
    }

    boolean fromNotification = false;
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Track info that was visible or still being fetched forces a fresh playlist load below,
      // using a max age of 0.
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh start, so rotating the screen does not replay a
      // track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A launch from the notification resumes the current state instead of auto-starting track 0.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // When the manager is already busy, its result will arrive via the receiver registered in
    // onStart, so no second request is sent.
    if (!Radio77650_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio77650_track_types,
          R.array.Radio77650_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; onRestart passes the same value as a
        // literal.
        long maxGoodAgeMillis = 1000 * 60 * 60 * 24;
        loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : maxGoodAgeMillis);
      } else {
        // Non-expandable lists are built synchronously from the four resource arrays and shown at
        // once, with no manager round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio77650/radio_playlist_40";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
            R.array.Radio77650_track_files,
            R.array.Radio77650_track_titles,
            R.array.Radio77650_track_descriptions,
            R.array.Radio77650_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        setupList();
      }
    } else {
      // After recreation the restored flags already hold these values, so they are recomputed only
      // on a fresh start; a running expand gets its spinner back.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio77650_track_types,
            R.array.Radio77650_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio77650_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    // The rotation is recorded at creation; nothing else in this class reads it.
    if (display != null) displayRotation = display.getRotation();
    applyThemeColors(-1);
  }
  private int displayRotation = -1;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used by requestWriteSettingsPermission. With write access granted and
    // a pending action and row, the flow continues to the storage permission step; otherwise the
    // pending pair is cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the action types from requestRingtonePermission; the row comes from
    // pendingTrackIndex. The pending pair is cleared after any result, granted or not.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving the list position here makes it survive both rotation and leaving the screen.
    saveListPosition();
    // Clears the flag that onRetainCustomNonConfigurationInstance sets.
    configChangePending = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is measured only while the dialog is showing; otherwise the last stored
    // trackInfoScrollY is left out of the bundle.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change before the superclass supplies the retained object; onPause
    // clears the flag again.
    configChangePending = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /** Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
  void prepareTrackInfo() {
      // Does nothing until the dialog is flagged as showing and its view has been inflated.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown together when the value is non-empty
        // and all hidden otherwise; artist, album, year, shoutcast and description follow the same
        // pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; it happens
              // only when a description is present.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Dialog 3 is the progress dialog; preparing it starts the info fetch for
      // pendingTrackInfoItem, and the fetch ends in showTrackInfo or one of the posted runnables.
      case 2:
      prepareTrackInfo();
      break;
      case 3:
      if (pendingTrackInfoItem != null) {
        // Live streams are queried through StreamInfoTask unless their URI equals lastBadHtml, in
        // which case unknown info is shown without a request.
        if (pendingTrackInfoItem.type.isLiveStream()) {
          if (isDifferentFromLastBad(pendingTrackInfoItem.uri)) {
            final AudioItem item = pendingTrackInfoItem;
            pendingTrackInfoItem = item;
            Radio77650StreamInfoListener listener = new Radio77650StreamInfoListener(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(item.uri);
          } else {
            showTrackInfo(pendingTrackInfoItem, StreamInfo.unknown());
          }
        } else {
          final AudioItem item = pendingTrackInfoItem;
          pendingTrackInfoItem = item;
          TrackInfoCallback listener = new Radio77650TrackInfoCallback(this, item);
          // Assets are opened from the playlist folder: with folder "Radio77650/radio_playlist_40"
          // and uri "a.mp3" the path is "Radio77650/radio_playlist_40/a.mp3"; an empty folder uses
          // the uri alone.
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : "Radio77650/radio_playlist_40";
              String cacheUri;
              if (folder != null && !"".equals(folder)) {
                cacheUri = folder + "/" + uri;
              } else {
                cacheUri = uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(cacheUri);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Radio77650ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            // Items that are neither live streams nor assets are read from their URI by
            // RemoteInfoTask.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(item.uri);
          }
        }
      } else {
        // With no item to fetch, the error runnable is posted rather than leaving the progress
        // dialog open.
        if (uiHandler != null) uiHandler.post(new Radio77650TrackInfoErrorRunnable(this));
      }
      break;
    }
  }

  private boolean isDifferentFromLastBad(String uri) {
    // A null URI counts as not different, so it is treated like the stored lastBadHtml.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** New trackInfo fields are shown from the top, as the fetch results set them. */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Called when a fetch finishes. It clears the pending task first, then on the UI thread closes
   * the progress dialog, rebuilds the info fields and opens dialog 2, whose prepare step renders
   * them.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // unknown() is compared by reference, so only that exact instance, or null, takes the
          // plain branch with no shoutcast block.
          if (info != null && info != StreamInfo.unknown()) {
            String LINE_SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // The song title follows the title after one blank line. For example, "Title" and
            // "Name" give "Title", a blank line, then "Name".
            if (info.getSongTitle().length() > 0)  trackInfoTitle += LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
            // Status block, one value per line: online or offline, current and unique listeners,
            // peak, maximum, bitrate.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + LINE_SEPARATOR
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + LINE_SEPARATOR
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEPARATOR
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEPARATOR
                    + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared on every result, so their sections stay hidden in
          // prepareTrackInfo.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) triggers onPrepareDialog, which calls prepareTrackInfo with the fields
          // set just above.
          showDialog(2);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 stores its inflated view in trackInfoView for prepareTrackInfo; OK and cancel
      // both clear showingTrackInfo so the dialog is not restored after recreation.
      case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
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
          }).create();
      break;
      case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running fetch and removes the dialog; with no
      // task running the cancel does nothing here.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
      default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is re-read on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // The guard keeps rebinding off while a bind is already in flight or done; onStop resets both
    // flags.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
          Radio77650.this, AudioService.class);
      audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBindRequested) {
      // bindService's return value is stored so onStop unbinds only an accepted bind.
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so registrations stay paired across start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77650.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Brings the controls up to date when the service is already bound.
    updateNowPlaying();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to the screen the manager's last status decides the refresh: EXPANDED expands
    // again, SAVED reloads with the one-day limit, and any other status leaves the list alone.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio77650_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Skipped while the manager is already saving.
    if (playlistExpandable && !Radio77650_PlaylistManager.isSaving(this))
      savePlaylist();
    // Stop cache scanner
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds even when the bind is still pending, then resets both flags so onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Stops the progress loop posted on the time view.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressRunnable);
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBindRequested = false;
      cacheBound = false;
      // The cache service reference is dropped with the binding, so cache actions fall back to
      // start intents until the next bind.
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are cleared so the next use looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // A fetch still running at destruction is cancelled and its item dropped, and the playback
    // service reference is cleared before the superclass runs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (blinker != null) blinker.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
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

    // The refresh item is kept only when needed, and a spinner requested before the menu existed
    // is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String info;
    boolean handled = false;
    // handled tells the method whether to hand the item to the superclass at the end.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh stores the scroll position, then rebuilds the playlist through the manager.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio77650");
        handled = true;
        break;
      case R.id.share:
        info = "";
        // Share text comes from the service when it has a track, wrapped in listening_to unless it
        // is empty or the no_track string, with the URI appended for remote items; otherwise from
        // the playlist's current item through nowPlayingText.
        if (audioService != null && audioService.hasTrack()) {
          info = audioService.getNowPlayingText();
          if (info == null || info.length() == 0 || info.equals(getString(R.string.no_track))) {
            info = "";
          } else {
            info = getString(R.string.listening_to, info);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (info.length() > 0) info += " ";
              info += currentItem.uri;
            }
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              info = nowPlayingText(currentItem);
            }
          }
        }
        // Falls back to listening_to with the app name when no track text is available.
        if (info.length() == 0)
          info = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, Radio77650.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play hands this playlist to the service before starting, so the play button always
          // takes over the service; the index is the playlist's current one, or 0 without a
          // playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, Radio77650.this, audioService.getClass());
          int position = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
          intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
          startService(intent);

          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio77650");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, Radio77650.this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, Radio77650.this, audioService.getClass());
          startService(intent);
        }
        break;
      // Previous and next go to the service while it plays this list; otherwise they only move the
      // local selection and redraw the rows.
      case R.id.prev:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, Radio77650.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, Radio77650.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
        // counts as OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; valid ones start playback and log a Play event.
    if (position < 0) return;
    playTrack(position);

    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio77650");
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Menu.FIRST is 1, so the groups added below are 1 ringtone, 2 notification, 3 alarm, 4 share
    // and 6 track info, and each item's id is the row position read back by onContextItemSelected.
    if (playlist == null || !playlist.isValidIndex(position)) return;

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneAllowed && hasTelephony())
      menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

    if (shareAllowed)
      menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list position set in onCreateContextMenu; -1 means the item was not added
    // there.
    int position = menuItem.getItemId();
    if (position == -1) return super.onContextItemSelected(menuItem);
    // Groups 1 to 3 go through the write-settings step only when settings cannot be written yet,
    // then the storage permission step.
    switch (menuItem.getGroupId()) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        // Shares this row's text, falling back to the app name; a missing playlist or item shows
        // an error toast instead.
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(position);
            if (shareItem != null) {
              String shareMessage = nowPlayingText(shareItem);
              if (shareMessage.length() == 0)
                shareMessage = getString(R.string.listening_to,
                    AppUtils.getAppName(this, themeColor));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) startActivity(intent);
        }
        break;
      // Track info: records the item and opens the progress dialog, whose prepare step starts the
      // fetch.
      case 6:
        if (playlist != null) {
          AudioItem trackInfoItem = playlist.getItem(position);
          if (trackInfoItem != null) {
            pendingTrackInfoItem = trackInfoItem;
            showDialog(3);
          }
        }
        break;
      // Download-then-play: builds an AudioService PLAY intent for this row, with a pending intent
      // that reloads the saved playlist, wrapped as the content intent that the cache service
      // receives with the download request.
      case 11:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem == null || !cacheItem.isDownloadable() || cacheItem.type.isLiveStream()) break;
          // Separate request codes from RequestCodes.next keep the two pending intents from
          // replacing each other.
          int requestCode = RequestCodes.next();
          final Playlist currentPlaylist = playlist;
          final String title = cacheItem.title;
          Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
              Radio77650.this, AudioService.class);
          audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
          audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
          if (currentPlaylist != null)
            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
          String className = Radio77650_PlaylistManager.getActionPrefix();
          audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", className);
          if (title != null && !title.isEmpty())
            audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
          Intent loadIntent = Radio77650_PlaylistManager.loadPlaylist(this, PERSISTENT_PLAYLIST);
          PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
          audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

          PendingIntent contentIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

          if (contentIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            break;
          }
          // With the cache service bound the download is requested directly; otherwise a DOWNLOAD
          // intent with the same URI and autoplay intent starts the service.
          if (audioCacheService != null) {
            String uri = cacheItem.uri;
            audioCacheService.downloadFile(uri, false, true, contentIntent);
          } else {
            String uri = cacheItem.uri;
            Intent audioCacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            audioCacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
            audioCacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
            audioCacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", contentIntent);
            startService(audioCacheIntent);
          }

          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio77650");
        }
        break;
      // Plain download with no autoplay, direct or through a DOWNLOAD intent as above; live
      // streams and non-downloadable items are skipped.
      case 12:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(position);
          if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) break;
          if (audioCacheService != null) {
            audioCacheService.downloadDefault(downloadItem.uri);
          } else {
            String uri = downloadItem.uri;
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
        break;
      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem stopItem = playlist.getItem(position);
            if (stopItem != null) audioCacheService.cancelDownload(stopItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77650");
        break;
      // Pause (16) and stop (17) act only when the service plays a matching list and the row is
      // its current index; other rows do nothing.
      case 16:
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.matches(servicePlaylist);
          boolean picked = false;
          // Pause and stop act only when the service plays this playlist and the position is its
          // current track.
          if (samePlaylist) picked = playlist.isCurrentIndex(position);
          if (samePlaylist && picked) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                null, Radio77650.this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.matches(servicePlaylist);
          boolean picked = false;
          if (samePlaylist) picked = playlist.isCurrentIndex(position);
          if (samePlaylist && picked) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                null, Radio77650.this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Resets the row's cache progress to 0; if it is the current track of a matching list,
      // playback is stopped first. Rows are redrawn only when something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean current = false;
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.matches(servicePlaylist);
          boolean picked = false;
          if (samePlaylist) picked = playlist.isCurrentIndex(position);

          if (samePlaylist && picked) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            current = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              current = true;
            }
          }
          if (current) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file directly through the bound service, or through a DELETE intent
      // when it is not bound.
      case 19:
        if (playlist != null) {
          AudioItem deleteItem = playlist.getItem(position);
          if (deleteItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(deleteItem.uri);
            } else {
              String uri = deleteItem.uri;
              Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    // Every group matched above reports the item as handled, including ones whose conditions
    // skipped the action.
    return true;
  }
}
