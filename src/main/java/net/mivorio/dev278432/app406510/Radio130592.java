/*
 * Runs a radio station list screen. It shows a playlist in a RecyclerView and sends play, pause,
 * stop, previous and next requests to AudioService as intents. It mirrors that service's state
 * back into the play/pause buttons, title line, time text and seek bar through local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * undoes each of these. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio130592_PlaylistManager, whose broadcasts replace the playlist field and hand it
 * to the service; context-menu entries lead to ringtone setting behind permission prompts,
 * sharing, downloads and a track-info dialog.
 */
package net.mivorio.dev278432.app406510;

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

/**
 * Handles its own button clicks and the adapter's row clicks and context-menu requests. The
 * playlist field is this screen's copy, and isPlaybackActive decides whether state reported by the
 * service belongs to it.
 */
public class Radio130592 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      Radio130592.isCacheEnabled();
    }
  }

  /**
   * Receives the AudioService broadcasts registered in onStart and applies them to the controls.
   * Every action is dropped while isPlaybackActive is false, so updates about a playlist other
   * than this screen's leave the UI as it is.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!Radio130592.this.isPlaybackActive()) {
        return;
      }
      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException when the STATE extra is not a PlaybackState
        // name, and NullPointerException when the extra is missing.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A track is starting: show its now-playing text, show the pause button, end any pause
          // blink with the time left visible, and reset the position to 0:00.
          case Preparing:
            if (Radio130592.this.audioService != null) {
              Radio130592.this.setTrackTitle(Radio130592.this.audioService.getNowPlayingText());
            }
            Radio130592.this.updatePlayButtons(true);
            if (Radio130592.this.blinkHandler != null && Radio130592.this.currentTimeView != null) {
              Radio130592.this.blinkHandler.stop();
              Radio130592.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (Radio130592.this.seekBar != null) {
              Radio130592.this.seekBar.setProgress(0);
            }
            Radio130592.this.setTimeText("0:00");
            break;
          // updateNowPlaying restarts the one-second progress chain and sets the buttons from the
          // service's isPlaying.
          case Playing:
            Radio130592.isSeekable();
            Radio130592.showsElapsedTime();
            Radio130592.this.updateNowPlaying();
            Radio130592.this.updatePlayButtons(true);
            if (Radio130592.this.blinkHandler != null && Radio130592.this.currentTimeView != null) {
              Radio130592.this.blinkHandler.stop();
              Radio130592.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Only Paused starts the blinker. The other branches stop it and force currentTimeView
          // visible, because the last blink step may have left the time hidden.
          case Paused:
            Radio130592.this.updatePlayButtons(false);
            if (Radio130592.this.blinkHandler != null) {
              Radio130592.this.blinkHandler.start();
            }
            break;
          // onStop clears the seekBar field, so the view is looked up again here before it is
          // reset.
          case Stopped:
            if (Radio130592.this.seekBar == null) {
              Radio130592.this.seekBar = (SeekBar) Radio130592.this.findViewById(R.id.seekbar);
            }
            if (Radio130592.this.seekBar != null) {
              Radio130592.this.seekBar.setProgress(0);
            }
            Radio130592.this.setTimeText("0:00");
            Radio130592.this.updatePlayButtons(false);
            if (Radio130592.this.blinkHandler != null && Radio130592.this.currentTimeView != null) {
              Radio130592.this.blinkHandler.stop();
              Radio130592.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked unless it currently shows the no_track text. A station name
            // becomes empty, while the no_track text stays.
            if (Radio130592.this.statusText != null &&
                !Radio130592.this.statusText.equals(Radio130592.this.getString(R.string.no_track))) {
              Radio130592.this.setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // The list is redrawn after every state change so its rows pick up the new state.
        final RecyclerView.Adapter adapter = Radio130592.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar gets the raw SEEK_POSITION and the time text gets its formatted form;
        // without a seek bar only the text changes.
        if (Radio130592.this.seekBar != null) {
          final int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          Radio130592.this.seekBar.setProgress(pos);
          Radio130592.this.setTimeText(Radio130592.formatTime(pos));
        } else {
          Radio130592.showsElapsedTime();
          final int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          Radio130592.this.setTimeText(Radio130592.formatTime(pos));
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Radio130592.showsNowPlayingText();
        String newText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. Non-empty text is replaced by an
        // empty title while the service is stopped and the title is not already no_track, the same
        // rule the Stopped branch applies.
        if (newText == null || newText.length() == 0) {
          newText = Radio130592.this.getString(R.string.no_track);
        } else if (Radio130592.this.audioService != null &&
            Radio130592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            Radio130592.this.statusText != null &&
            !Radio130592.this.statusText.equals(Radio130592.this.getString(R.string.no_track))) {
          newText = "";
        }
        Radio130592.this.setTrackTitle(newText);
      } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        // Errors are shown in place of the track title; a broadcast without a message leaves the
        // title as it was.
        final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio130592.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that brings AudioCacheService entries in line with the playlist and with the
   * files on storage. It returns whether any entry changed, so that onPostExecute redraws the list
   * only when needed. While running off the main thread it reads the playlist, audioService and
   * audioCacheService fields of the activity held in radio.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Radio130592 radio;

    @Override
    protected final Boolean doInBackground(final Object... objects) {
      final Playlist currentPlaylist = radio.playlist;
      boolean itemsChanged = false;
      // Nothing is done without both a playlist and a bound cache service, and the result is then
      // false.
      if (currentPlaylist != null && radio.audioCacheService != null) {
        final boolean storageReady = NetworkState.isStorageAvailable();
        final boolean canDownload = NetworkState.isDownloadAllowed();
        // With AudioService bound, one loop both corrects stale cache entries and sets the status
        // of the item being played. Without it, the else loop does only the file checks.
        if (radio.audioService != null) {
          final boolean isSamePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead, so
          // isSameAs matches no item of this list.
          final AudioItem audioItem =
              isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          final int itemCount = radio.playlist.size();
          // isCancelled is checked before each item, so cancel(true) from onStop ends the pass
          // between items.
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            final AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.uri;
              final boolean isCurrentItem = item.isSameAs(audioItem);
              if (radio.audioCacheService.isTracked(fromUri)) {
                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);

                // A cached entry whose file cannot be found, or whose storage is not ready, loses
                // its cached flag.
                if (cacheItem.cached) {
                  // Local file: If it was cached and can't be found now,
                  // reset cache item.
                  if (!(storageReady && radio.isCachedFileAvailable(cacheItem.fileName))) {
                    radio.audioCacheService.setItemFlag(fromUri, false);
                    itemsChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The item was downloaded. If it no longer exists, reset
                  // status to NONE.
                  if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName)) {
                    radio.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  itemsChanged = true;
                }
                final CacheItem.CacheState cacheState = cacheItem.state;

                // Start queued downloads when allowed; mark items that are no
                // longer playing as stopped.
                if (canDownload &&
                    cacheState == CacheItem.CacheState.QUEUED) {
                  // Only downloadable, non-live items are started, so a queued live stream stays
                  // QUEUED.
                  if (item.isDownloadable() &&
                      !item.type.isLiveStream()) {
                    radio.audioCacheService.downloadDefault(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    (!isSamePlaylist || !isCurrentItem)) {
                  // A PLAYING or STREAMING entry that is not the service's current item in this
                  // playlist no longer matches what the service plays, so it becomes STOPPED.
                  radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  itemsChanged = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing and PAUSED
              // while paused. A stopped service leaves the status set above.
              if (isSamePlaylist && isCurrentItem) {
                // This is the current item so set its status, depending on
                // playback state.
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  itemsChanged = true;
                } else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  itemsChanged = true;
                }
              }
            }
          }
        } else {
          // Without AudioService only the file checks run, and play states are not touched.
          final int itemCount = radio.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            final AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              final String fromUri = item.uri;
              if (radio.audioCacheService.isTracked(fromUri)) {
                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.cached) {
                  // Local file: If it was cached and can't be found now,
                  // reset cache item.
                  if (!(storageReady && radio.isCachedFileAvailable(cacheItem.fileName))) {
                    radio.audioCacheService.setItemFlag(fromUri, false);
                    itemsChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The item was downloaded. If it no longer exists, reset
                  // status to NONE.
                  if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName)) {
                    radio.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  itemsChanged = true;
                }
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        final AudioCacheService service = radio.audioCacheService;
      }
      return itemsChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Boolean itemsChanged) {
      // The list is redrawn on the main thread only when the pass was not cancelled and changed at
      // least one entry.
      if (!isCancelled() && itemsChanged && radio.recyclerView != null) {
        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Applies results from Radio130592_PlaylistManager. The manager hands playlists over through its
   * static getLoadedPlaylist rather than inside the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // autoPlayNeeded is computed before the playlist field is replaced. It is true when the
        // service has no playlist or still holds one matching the old list, so the new list is
        // pushed to the service only when the service was not busy with another list. It stays
        // false without a service, which keeps the setPlaylist call below from running on null.
        boolean autoPlayNeeded = false;
        if (Radio130592.this.audioService != null) {
          final Playlist servicePlaylist = Radio130592.this.audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(Radio130592.this.playlist)) {
            autoPlayNeeded = true;
          }
        }
        // A loaded playlist gets the repeat mode from getRepeatMode and the shuffle mode from
        // getPlaylistMode, whatever the file held.
        final Playlist.RepeatMode repeatMode = Radio130592.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Radio130592.this.getPlaylistMode();
        final Playlist loadedPlaylist = Radio130592_PlaylistManager.getLoadedPlaylist();
        // A null loaded playlist leaves the current playlist, the list and the service unchanged.
        if (loadedPlaylist != null) {
          Radio130592.this.playlist = loadedPlaylist;
          Radio130592.this.playlist.repeatMode = repeatMode;
          Radio130592.this.playlist.shuffleMode = shuffleMode;
          Radio130592.this.syncServicePlaylist(Radio130592.this.playlist);
          Radio130592.this.refreshList();
          // The LOADED branch writes the list back to Radio130592_playlist.json with the modes
          // just applied. The EXPANDED branch below does not save here.
          Radio130592.this.savePlaylist();

          if (autoPlayNeeded) {
            Radio130592.this.audioService.setPlaylist(Radio130592.this.playlist);
            Radio130592.this.audioService.playerType = AudioManager.STREAM_MUSIC;
          }

          Radio130592.isSeekable();
          Radio130592.showsElapsedTime();
          Radio130592.this.updateNowPlaying();

          // After a playlist change, the pause blink is restarted if the service is paused on this
          // playlist.
          if (Radio130592.this.audioService != null && Radio130592.this.isPlaybackActive()) {
            if (Radio130592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (Radio130592.this.blinkHandler != null) {
                Radio130592.this.blinkHandler.start();
              }
            }
          }
          Radio130592.isCacheEnabled();
        }
      } else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the playlist from the resource arrays.
        Radio130592.this.expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoPlayNeeded = false;
        if (Radio130592.this.audioService != null) {
          final Playlist servicePlaylist = Radio130592.this.audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(Radio130592.this.playlist)) {
            autoPlayNeeded = true;
          }
        }
        final Playlist.RepeatMode repeatMode = Radio130592.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Radio130592.this.getPlaylistMode();
        final Playlist loadedPlaylist = Radio130592_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Radio130592.this.playlist = loadedPlaylist;
          Radio130592.this.playlist.repeatMode = repeatMode;
          Radio130592.this.playlist.shuffleMode = shuffleMode;
          Radio130592.this.syncServicePlaylist(Radio130592.this.playlist);
          Radio130592.this.refreshList();
          if (autoPlayNeeded) {
            Radio130592.this.audioService.setPlaylist(Radio130592.this.playlist);
            Radio130592.this.audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          Radio130592.isCacheEnabled();
        }
        // The refresh progress is hidden even when no playlist came back.
        Radio130592.this.hideRefreshAction();
      } else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.ERROR".equals(action)) {
        // On an error while expanding the playlist, hide the refresh progress.
        final String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws when STATUS is not a PlaylistStatus name. Of the statuses, only
          // ERROR_EXPANDING has an effect.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              Radio130592.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private static boolean defaultEnabled = true;

  /**
   * Shared by every instance; isParentReachable asks it with the key material.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnectionListener and cleared in onStop. While it is null, download and delete
   * requests go to AudioCacheService as startService intents instead of direct calls.
   */
  private AudioCacheService audioCacheService;
  private CacheSession cacheConnection;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Last text passed to setTrackTitle. It is saved under StatusText and compared with the no_track
   * string when the service stops.
   */
  private String statusText;
  /**
   * Cancelled and cleared in onStop.
   */
  private Radio130592.CacheSyncTask cacheSyncTask;
  /**
   * Holds -1 until onCreate resolves it with AppUtils.getAppNameResId. It is then used to get the
   * app name for fallback share text.
   */
  int themeId = -1;
  // Radio info popup
  String trackInfoTitle;
  /**
   * The trackInfo strings hold the sections of the track-info dialog. showTrackInfo fills them,
   * onPrepareDialog for dialog 2 hides each empty one, and onSaveInstanceState with onCreate
   * carries them across recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog's content, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * Item whose info is being fetched for dialog 3; non-null means a lookup is pending. It is saved
   * as GettingTrackInfo so that onCreate knows a lookup was in progress.
   */
  AudioItem trackInfoItem;
  private int toolbarColor;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose lookup gave no info. onPrepareDialog skips a new lookup for
   * that same uri.
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the dialog is closed with OK or cancelled. It is saved so that a
   * recreated activity knows the dialog was up.
   */
  boolean showingTrackInfo;
  /**
   * True when the playlist comes from Radio130592_PlaylistManager rather than being built directly
   * in onCreate. It gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set when showRefreshAction runs before the refresh menu item exists, so that
   * onCreateOptionsMenu starts the progress later.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean needRefresh;
  private Playlist playlist;
  /**
   * pendingRequestCode and pendingItemIndex carry a ringtone request (codes 1 to 3) across
   * permission prompts and the settings screen; -1 means none is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Replaced from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;
  private int accentColor = 0xdfffffff; // default color
  private int highlightColor = 0xdfffffff; // default color
  /**
   * serviceBound is set once the connection arrives. serviceBinding marks a bind call in flight,
   * so onStart does not bind twice, and onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The context-menu entries for ringtone, notification and alarm sounds appear only while these
   * flags are true; sharing starts enabled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private MenuItem refreshMenuItem;
  /**
   * These views are found lazily. onStop clears seekBar and trackTitleView, so they are looked up
   * again when the screen returns.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  // Whether currentTimeView is shown in the next blink step.
  private boolean titleVisible = false;

  /**
   * Created with the activity and used to post dialog and toast work from lookup callbacks onto
   * the activity's thread.
   */
  private final Handler handler = new Handler();
  /**
   * True on a fresh launch that did not come from the notification. onServiceConnected or
   * refreshList consumes it, starting track 0 only when the service is free.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private boolean autoPlay;
  /**
   * Track index from the AutoPlayTrack extra, or -1 for none. It takes priority over autoPlay and
   * is reset after one attempt.
   */
  private int autoPlayTrack = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioService audioService;
  /**
   * Links the activity to AudioService. It adopts or seeds the service's playlist and performs any
   * auto-play that is still pending once the service is known.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder is cast to ServiceBinder and its serviceRef gives the AudioService. The null
      // checks below cover a missing reference.
      Radio130592.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Radio130592.this.serviceBound = true;
      Radio130592.showsElapsedTime();
      Radio130592.this.updateNowPlaying();

      if (Radio130592.this.audioService != null && Radio130592.this.isPlaybackActive()) {
        if (Radio130592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (Radio130592.this.blinkHandler != null) {
            Radio130592.this.blinkHandler.start();
          }
        }
      }

      // Playlist hand-off. An empty service gets this screen's playlist with auto-play off. A
      // service holding a matching playlist becomes the source: its object replaces the local
      // field and the adapter's list, so all three refer to one object with one current index.
      if (Radio130592.this.playlist != null && Radio130592.this.audioService != null) {
        final Playlist servicePlaylist = Radio130592.this.audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          Radio130592.this.audioService.setPlaylist(Radio130592.this.playlist);
          Radio130592.this.audioService.playerType = AudioManager.STREAM_MUSIC;
          Radio130592.this.audioService.setAutoPlay(false);
        } else {
          if (Radio130592.this.playlist.matches(servicePlaylist)) {
            Radio130592.this.playlist = servicePlaylist;
            Radio130592.this.audioService.playerType = AudioManager.STREAM_MUSIC;
            Radio130592.this.audioService.setAutoPlay(false);
            Radio130592.isCacheEnabled();
            final PlaylistAdapter adapter = (PlaylistAdapter) Radio130592.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        Radio130592.isCacheEnabled();

        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // service that is playing or paused on this list is left alone. For example, with
        // autoPlayTrack 3 and a stopped service, track 3 plays and autoPlayTrack returns to -1.
        final boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // autoPlayTrack takes priority over autoPlay. Both are reset whether or not playback
        // started, so this connection does not try again.
        if (Radio130592.this.autoPlayTrack >= 0) {
          if (canAutoPlay) {
            Radio130592.this.playTrack(Radio130592.this.autoPlayTrack);
          }
          Radio130592.this.autoPlayTrack = -1;
          Radio130592.this.autoPlay = false;
        } else {
          if (Radio130592.this.autoPlay) {
            if (canAutoPlay) {
              Radio130592.this.playTrack(0);
            }
            Radio130592.this.autoPlay = false;
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the bound flag is reset; audioService keeps its last reference until onDestroy clears
      // it.
      Radio130592.this.serviceBound = false;
    }
  };
  /**
   * On connect it stores the cache service and selects its cache files. On disconnect it clears
   * cacheBound and cacheConnection but leaves audioCacheService set until onStop.
   */
  private ServiceConnection cacheConnectionListener = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      Radio130592.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio130592.this.cacheBound = true;
      Radio130592.this.audioCacheService.switchCurrentFile("audio_cache.dat");
      Radio130592.this.audioCacheService.loadFileIfAvailable("Radio130592_cache.dat");
      Radio130592.isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      Radio130592.this.cacheBound = false;
      Radio130592.this.cacheConnection = null;
      Radio130592.isCacheEnabled();
    }
  };
  private int rotation = -1;
  // Blinks the current time while playback is paused.
  private Blinker blinkHandler = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each run shows or hides the time according to titleVisible and then flips the flag, so
      // successive runs alternate between visible and invisible.
      if (Radio130592.this.currentTimeView != null) {
        Radio130592.this.currentTimeView.setVisibility(Radio130592.this.titleVisible
            ? View.VISIBLE
            : View.INVISIBLE);
        Radio130592.this.titleVisible = !Radio130592.this.titleVisible;
      }
    }
  });
  /**
   * Keeps the position current once a second. Each run writes the service position, or 0:00 when
   * the service reports -1, and reposts itself after 1000 ms only while the service is playing, so
   * the chain ends on pause or stop. It posts on currentTimeView when there is no seek bar and on
   * the seek bar otherwise.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Radio130592.this.audioService == null) {
        return;
      }
      if (Radio130592.this.seekBar == null) {
        Radio130592.showsElapsedTime();
        final int currentTime = Radio130592.this.audioService.getPosition();
        if (currentTime != -1) {
          Radio130592.this.setTimeText(Radio130592.formatTime(currentTime));
        } else {
          Radio130592.this.setTimeText("0:00");
        }

        if (Radio130592.this.audioService.isPlaying()) {
          Radio130592.this.currentTimeView.postDelayed(Radio130592.this.progressRunnable, 1000);
        }
      } else {
        final int currentTime = Radio130592.this.audioService.getPosition();

        Radio130592.this.seekBar.setProgress(currentTime);
        if (currentTime != -1) {
          Radio130592.this.setTimeText(Radio130592.formatTime(currentTime));
        } else {
          Radio130592.this.setTimeText("0:00");
        }

        if (Radio130592.this.audioService.isPlaying()) {
          Radio130592.this.seekBar.postDelayed(Radio130592.this.progressRunnable, 1000);
        }
      }
    }
  };

  /** Textual representation of the given item, for sharing, etc.  */
  private String listeningTextFor(final AudioItem item) {
    // Details are joined with ", " in artist, album, year order, skipping empty ones. For example,
    // title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item adds
    // a space and its uri, and an item with no title gives only its uri. Non-empty text is
    // wrapped in the listening_to string; with nothing to describe the result is empty.
    String text = "";

    if (item != null) {
      final String title = item.title == null ? "" : item.title;

      if (title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;

        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        final String trackTitleAndDescription;

        if (hasArtist || hasAlbum || hasYear) {
          String details;
          if (hasArtist) {
            details = hasAlbum ? artist + ", " + album : artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            details = hasYear ? year : "";
          } else {
            details = album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          trackTitleAndDescription = title + " (" + details + ")";
        } else {
          trackTitleAndDescription = title;
        }

        // A remote item's text is the title part, a space, then its uri; since title is non-empty
        // in this branch, the title part is never empty.
        if (!item.isRemote()) {
          text = trackTitleAndDescription;
        } else {
          text = (trackTitleAndDescription.length() > 0 ? trackTitleAndDescription + " " : trackTitleAndDescription) +
              item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to,
        text) : "";
  }

  /** Ask for write permission and save request code and item index, so we can finish the operation in handler. */
  private void requestRingtoneSet(final int requestCode, final int itemIndex) {
    // The pending fields are stored before any prompt, so the permission result and the dialog
    // buttons act on the same request.
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    // Without WRITE_EXTERNAL_STORAGE, if the system says a rationale is due, the explanation
    // dialog comes first and its OK asks for the permission; otherwise the request goes out at
    // once. In both cases onRequestPermissionsResult receives requestCode back.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale
          (this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                // Cancel, back and any other button clear the pending request, so a later result
                // cannot act on it.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Radio130592.this.pendingRequestCode = -1;
                    Radio130592.this.pendingItemIndex = -1;
                    return;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio130592.this,
                        new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        Radio130592.this.pendingRequestCode);
                    return;

                  default:
                    Radio130592.this.pendingRequestCode = -1;
                    Radio130592.this.pendingItemIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                Radio130592.this.pendingRequestCode = -1;
                Radio130592.this.pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
    } else {
      // We have the permission, so carry on with what we were doing before.
      switch (requestCode) {
        // Request codes map to ringtone types: 1 is ringtone, 2 notification, 3 alarm.
        // onRequestPermissionsResult and the context-menu groups use the same mapping.
        case 1:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * Asks Radio130592_PlaylistManager to load Radio130592_playlist.json, passing maxAgeMillis
   * through as the max age. playlistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
   * that follow.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent =
        new Intent("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.LOAD", null, Radio130592.this,
            Radio130592_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130592_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    Radio130592.this.startService(intent);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument;
   * dismissing with back goes to the cancel listener.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener onDialogButtonClick,
                                    final DialogInterface.OnCancelListener onDialogCancel) {
    final AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onDialogButtonClick)
            .setNegativeButton(android.R.string.cancel, onDialogButtonClick)
            .setOnCancelListener(onDialogCancel)
            .create();
    dialog.show();
  }

  /** Show track information for the given item */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    // Clearing infoTask and trackInfoItem marks the lookup as finished before the dialog swap, so
    // a later save or cancel does not refer to it.
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // The dialog work is posted to handler, so it runs on the activity's thread whichever thread
      // delivers the result.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio130592.this.removeDialog(3);

          // Without stream info only the item's title is shown. With it, the song title follows
          // the item title after two line separators, so title A with song B reads A, a blank
          // line, then B. The stream statistics then fill the shoutcast section.
          if (info == null || info == StreamInfo.unknown()) {
            Radio130592.this.trackInfoTitle = item.title;
            Radio130592.this.trackInfoShoutcast = "";
          } else {
            final String sep = System.getProperty("line.separator");
            Radio130592.this.trackInfoTitle =
                info.getSongTitle().length() > 0 ?
                    item.title + sep + sep + info.getSongTitle() :
                    item.title;
            StringBuilder sb = new StringBuilder();
            sb
                .append(Radio130592.this.getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(sep)
                .append(Radio130592.this.getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)).append(sep)
                .append(Radio130592.this.getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(sep)
                .append(Radio130592.this.getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(sep)
                .append(Radio130592.this.getString(R.string.metadata_bitrate,
                    info.bitrate));
            Radio130592.this.trackInfoShoutcast = sb.toString();
          }
          // Artist, album and year are reset to empty, so those sections stay hidden in this
          // dialog.
          Radio130592.this.trackInfoArtist = "";
          Radio130592.this.trackInfoAlbum = "";
          Radio130592.this.trackInfoYear = "";
          Radio130592.this.trackInfoDescription = item.description;
          Radio130592.this.trackInfoScrollY = 0;

          Radio130592.this.showingTrackInfo = true;
          Radio130592.this.showDialog(2);

          // A live stream that produced no info has its uri remembered in lastBadHtml, so the next
          // request for it shows the empty result without another lookup.
          if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown())
              && Radio130592.this.hasNewHtml(item.uri)) {
            Radio130592.this.lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /** Clears the pending fetch, as showTrackInfo does first. */
  void resetTrackInfo() {
    infoTask = null;
    trackInfoItem = null;
  }

  /**
   * Shows pause only when the caller reports playing and the service holds this playlist;
   * otherwise it shows play. When both buttons are found, one is visible and the other gone.
   */
  private void updatePlayButtons(final boolean playing) {
    final boolean showPause = playing && Radio130592.this.isPlaybackActive();

    if (Radio130592.this.playButton == null) {
      Radio130592.this.playButton = (ImageButton) Radio130592.this.findViewById(R.id.play);
    }
    if (Radio130592.this.playButton != null) {
      if (!showPause) {
        Radio130592.this.playButton.setVisibility(View.VISIBLE);
      } else {
        Radio130592.this.playButton.setVisibility(View.GONE);
      }
    }
    if (Radio130592.this.pauseButton == null) {
      Radio130592.this.pauseButton = (ImageButton) Radio130592.this.findViewById(R.id.pause);
    }
    if (Radio130592.this.pauseButton != null) {
      if (!showPause) {
        Radio130592.this.pauseButton.setVisibility(View.GONE);
      } else {
        Radio130592.this.pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Applies the shuffle mode to both the local and the service playlist objects. It then stores
   * the mode's name under PLAYLIST_MODE, which getPlaylistMode prefers over either playlist.
   * commit writes synchronously. Null or empty toast text shows nothing.
   */
  @SuppressWarnings({"SameParameterValue"})
  private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String toastText) {
    // Save shuffle mode
    if (Radio130592.this.playlist != null) {
      Radio130592.this.playlist.shuffleMode = newMode;
    }
    Playlist servicePlaylist =
        Radio130592.this.audioService != null ? Radio130592.this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
    }

    final SharedPreferences prefs = Radio130592.this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      Radio130592.this.showToast(toastText);
    }
  }

  /**
   * Same pattern for repeat. The service is told through setRepeatMode, the local playlist is set,
   * and the name goes to REPEAT_MODE, which getRepeatMode and the playlist receiver read back.
   */
  @SuppressWarnings({"SameParameterValue"})
  private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    final SharedPreferences prefs = Radio130592.this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      Radio130592.this.showToast(toastText);
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a null uri counts as nothing new to
   * fetch.
   */
  private boolean hasNewHtml(final String fromUri) {
    return fromUri != null && !fromUri.equals(Radio130592.this.lastBadHtml);
  }

  /** Request permission to write system settings and save request code and item index, so we can finish the operation in handler. */
  private void requestWriteSettings(final int requestCode, final int itemIndex) {
    // This dialog is not preceded by any check of its own; in this class it is reached only when
    // canWriteSettings is false. OK opens the system write-settings screen for this package with
    // request code 50, and onActivityResult picks up from there.
    Radio130592.this.pendingRequestCode = requestCode;
    Radio130592.this.pendingItemIndex = itemIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio130592.this.pendingRequestCode = -1;
                Radio130592.this.pendingItemIndex = -1;
                return;

              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                Radio130592.this.startActivityForResult(intent, 50);
                return;

              default:
                Radio130592.this.pendingRequestCode = -1;
                Radio130592.this.pendingItemIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            Radio130592.this.pendingRequestCode = -1;
            Radio130592.this.pendingItemIndex = -1;
          }
        });
  }

  /**
   * One Toast is created lazily and reused, with its text replaced on each call; null or empty
   * text is ignored.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (Radio130592.this.toast == null) {
        Radio130592.this.toast = Toast.makeText(Radio130592.this, "", Toast.LENGTH_SHORT);
      }
      if (Radio130592.this.toast != null) {
        Radio130592.this.toast.setText(text);
        Radio130592.this.toast.show();
      }
    }
  }

  /** Update current time text */
  private void setTimeText(final String text) {
    // currentTimeView is looked up on first need and cached for later calls.
    if (Radio130592.this.currentTimeView == null) {
      Radio130592.this.currentTimeView = (TextView) Radio130592.this
          .findViewById(R.id.time_current);
    }
    if (Radio130592.this.currentTimeView != null) {
      Radio130592.this.currentTimeView.setText(text);
    }
  }

  /** Update accent colors using the given color, or the toolbar theme's color when it is -1. */
  private void applyColors(final int colorArg) {
    int color = colorArg;
    final int themeAttr = R.attr.toolbar_theme;

    // 0xffffffff is -1 as an int. In that case the color comes from the toolbar theme's text
    // color; if the theme attribute does not resolve, accentColor keeps its earlier value.
    if (color == 0xffffffff) {
      final int id = ThemeUtils.resolveAttr(this, themeAttr);
      if (id != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    // highlightColor starts as the accent and is replaced by the theme's accent color when the
    // theme resolves, with the accent passed as the fallback.
    highlightColor = accentColor;
    final int highlightThemeId = ThemeUtils.resolveAttr(this, themeAttr);
    if (highlightThemeId != 0) {
      highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
          highlightThemeId),
          accentColor);
    }
    // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the accent
    // color. The title and time text use the accent as well.
    final ImageView playImage = (ImageView) Radio130592.this.findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseImage = (ImageView) Radio130592.this.findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView) Radio130592.this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    final TextView timeCurrent = (TextView) Radio130592.this.findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    final ImageView stopImage = (ImageView) Radio130592.this.findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }
  }

  /** Start the service that sets the given item as the given type of ringtone. */
  private void setRingtone(final int itemIndex, final int ringtoneType) {
    // Checks run in order: external storage mounted, a playlist present, a valid index, then the
    // item type. Each failure shows a long toast and starts nothing; an invalid index leaves
    // itemObject null and gives the could-not-get-item toast.
    if (isStorageMounted()) {
      AudioItem itemObject = null;
      if (Radio130592.this.playlist != null) {
        if (Radio130592.this.playlist.isValidIndex(itemIndex)) {
          itemObject = Radio130592.this.playlist.getItem(itemIndex);
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      if (itemObject != null) {

        if (itemObject.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
        } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG)
              .show();
        } else {
          // SetRingtoneService receives the item, the playlist folder and the type. Its result
          // broadcasts are registered for setRingtoneReceiver.
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", itemObject);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
              Radio130592.this.playlist.folder);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast
            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /** Update track title. */
  private void setTrackTitle(final String title) {
    // statusText is updated even when the view is missing, so saved state and the stopped-title
    // check see the latest text.
    Radio130592.this.statusText = title;

    if (Radio130592.this.trackTitleView == null) {
      Radio130592.this.trackTitleView = (TextView) Radio130592.this.findViewById(R.id.track_title);
    }
    if (Radio130592.this.trackTitleView != null) {
      Radio130592.this.trackTitleView.setText(title);
    }
  }

  /**
   * Moves the playlist to trackIndex. Then, if the adapter has an item there and the service is
   * known, it hands the playlist to the service and starts its play action with TRACK_INDEX.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item is taken from the adapter, so recyclerView must already exist when this runs.
    final PlaylistAdapter adapter = (PlaylistAdapter) Radio130592.this.recyclerView.getAdapter();
    final AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
      audioService.setAutoPlay(false);
      final Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Dropping trackTitleView makes the next updateNowPlaying call setTrackTitle, which finds
      // the view again and writes the new now-playing text.
      trackTitleView = null;

      // When not yet bound, the same play intent is used to bind, and onServiceConnected then
      // calls updateNowPlaying; when bound, the display is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int type) {
    final int id;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio130592_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The playlist is placed in Radio130592_PlaylistManager.setLoadedPlaylist before the SAVE
   * request is sent; the intent itself carries only the file name.
   */
  private void savePlaylist() {
    final Intent intent =
        new Intent("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.SAVE", null, Radio130592.this,
            Radio130592_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130592_playlist.json");
    Radio130592_PlaylistManager.setLoadedPlaylist(playlist);
    Radio130592.this.startService(intent);
  }

  /**
   * Negative positions are ignored. Any other position plays that row and logs a Play event.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio130592");
  }

  /**
   * Gives radio_event.
   */
  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A background tint of -1 (0xffffffff) leaves the controls row unchanged. The accent is applied
   * either way, and an accent of -1 makes applyColors use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundTint, final int accentColor) {
    if (backgroundTint != 0xffffffff) {
      toolbarColor = backgroundTint;
      final LinearLayout controlsRow = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsRow != null) {
        controlsRow.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accentColor);
  }

  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
   * info), and its item id carries the row position, which onContextItemSelected reads back.
   * Nothing is added for an invalid position.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem itemObject = playlist.getItem(position);
      if (itemObject != null) {
        menu.setHeaderTitle(itemObject.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, the same check setRingtone makes.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (Radio130592.this.notificationEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (Radio130592.this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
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
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen. If writing is now allowed and a request is
   * pending, requestRingtoneSet continues it, and that may still ask for storage permission. If
   * writing is still refused, the pending request is dropped. The base class sees every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // We may write system settings now, so carry on with what we were doing before.
          if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            Radio130592.this.requestRingtoneSet(pendingRequestCode, pendingItemIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
      }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            // Play hands the playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;

            final Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130592");
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            final Intent intent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            final Intent intent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // Previous and next go through the service while it holds this playlist. Otherwise only
        // the local cursor moves and the list redraws, and nothing is played.
        case R.id.prev:
          if (isPlaybackActive()) {
            final Intent intent =
                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.previous();
              final RecyclerView.Adapter adapter = Radio130592.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.next:
          if (isPlaybackActive()) {
            final Intent intent =
                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceMode.MANUAL);
              final RecyclerView.Adapter adapter = Radio130592.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.indicator_shuffle:
          // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and a
          // toast names the new state.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // The button moves from the playlist's current repeat mode to the next one.
          final Playlist.RepeatMode mode =
              playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

          // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
          // mode reads as OFF, so that press selects ONE_TRACK.
          switch (mode) {
            case OFF:
              Radio130592.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  Radio130592.this.getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              Radio130592.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  Radio130592.this.getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              Radio130592.this.setRepeatMode(Playlist.RepeatMode.OFF,
                  Radio130592.this.getString(R.string.repeat_is_off));
              break;

            default:
              break;
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Dispatches on the group id set when the menu was built, with the item id giving the row. Item
   * id -1 and unknown groups go to the base class. Every known group returns true, even when its
   * own checks stop it from acting.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    final int group = item.getGroupId();
    switch (group) {
      // Groups 1 to 3 check canWriteSettings first. If writing is not allowed,
      // requestWriteSettings asks for it, and onActivityResult resumes with the same code and
      // position.
      case 1: // ringtone
        if (Radio130592.this.ringtoneEnabled) {
          if (canWriteSettings()) {
            Radio130592.this.requestRingtoneSet(1, position);
          } else {
            Radio130592.this.requestWriteSettings(1, position);
          }
        }
        break;

      case 2: // notification sound
        if (Radio130592.this.notificationEnabled) {
          if (canWriteSettings()) {
            Radio130592.this.requestRingtoneSet(2, position);
          } else {
            Radio130592.this.requestWriteSettings(2, position);
          }
        }
        break;

      case 3: // alarm sound
        if (Radio130592.this.alarmEnabled) {
          if (canWriteSettings()) {
            Radio130592.this.requestRingtoneSet(3, position);
          } else {
            Radio130592.this.requestWriteSettings(3, position);
          }
        }
        break;

      case 4: // share
        if (Radio130592.this.shareEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            final AudioItem itemObject = this.playlist.getItem(position);
            if (itemObject != null) {
              // When the item has nothing to describe, the share text falls back to listening_to
              // with the app name.
              String shareText = listeningTextFor(itemObject);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this,
                        Radio130592.this.themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast
                  .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Track info stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
      case 6: // track info
        if (this.playlist != null) {
          final AudioItem itemObject = this.playlist.getItem(position);
          if (itemObject != null) {
            this.trackInfoItem = itemObject;
            this.showDialog(3);
          }
        }
        break;

      // Download-then-play builds a PendingIntent for AudioService's PLAY action. It carries the
      // track index, the player type, the playlist id, the manager prefix, the title when present,
      // and a second PendingIntent that reloads the playlist file. Each PendingIntent is created
      // with its own RequestCodes.next() code.
      case 11: // download and play when done
        if (Radio130592.this.playlist != null) {
          final AudioItem audioItem = Radio130592.this.playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            final int downloadCompleteRequestCode = RequestCodes.next();
            final Playlist downloadCompletePlaylist = Radio130592.this.playlist;
            final String downloadCompleteTitle = audioItem.title;
            final Intent downloadCompleteIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            if (downloadCompletePlaylist != null) {
              downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                  downloadCompletePlaylist.id);
            }
            downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                Radio130592_PlaylistManager.getActionPrefix());

            if (downloadCompleteTitle != null && !downloadCompleteTitle.isEmpty()) {
              downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE",
                  downloadCompleteTitle);
            }

            final Intent loadIntent =
                Radio130592_PlaylistManager.createLoadIntent(this, "Radio130592_playlist.json");
            downloadCompleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                    RequestCodes.next(),
                    loadIntent,
                    0));

            final PendingIntent downloadCompletePendingIntent = PendingIntent
                .getService(this, downloadCompleteRequestCode,
                    downloadCompleteIntent, 0);
            // With the cache service bound, the download is requested directly. Otherwise a
            // DOWNLOAD intent carrying AUTOPLAY true and the completion PendingIntent starts the
            // service.
            if (downloadCompletePendingIntent != null) {
              if (Radio130592.this.audioCacheService == null) {
                final Intent cacheRequest = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(), AudioCacheService.class);
                cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                    downloadCompletePendingIntent);
                startService(cacheRequest);
              } else {
                Radio130592.this.audioCacheService
                    .downloadFile(audioItem.uri, false, true, downloadCompletePendingIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio130592");
            } else {
              Toast
                  .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;

      // A plain download uses the same two routes, with AUTOPLAY false and no completion intent.
      case 12: // download
        if (Radio130592.this.playlist != null) {
          final AudioItem audioItem = Radio130592.this.playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (Radio130592.this.audioCacheService == null) {
              final Intent cacheRequest = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
              cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
              startService(cacheRequest);
            } else {
              Radio130592.this.audioCacheService.downloadDefault(audioItem.uri);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the choice has no effect.
      case 13: // cancel download
        if (Radio130592.this.playlist != null && Radio130592.this.audioCacheService != null) {
          final AudioItem audioItem = Radio130592.this.playlist.getItem(position);
          if (audioItem != null) {
            Radio130592.this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15: // play
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130592");
        break;

      // Pause and stop act only when the row is the current item of the playlist the service
      // holds; for any other row the choice has no effect.
      case 16: // pause
        if (audioService != null && playlist != null &&
            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          final Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17: // stop
        if (audioService != null && playlist != null &&
            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          final Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Resetting sets the item's cache progress to 0. For the row being played, playback stops
      // first. The list redraws whenever a reset was made, and without audioService nothing is
      // reset.
      case 18: // reset cached item
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = Radio130592.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deleting goes to the bound cache service or, when unbound, through a DELETE intent.
      case 19: // delete downloaded file
        if (Radio130592.this.playlist != null) {
          final AudioItem audioItem = Radio130592.this.playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              final Intent cacheRequest = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(), AudioCacheService.class);
              cacheRequest.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
              startService(cacheRequest);
            } else {
              Radio130592.this.audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio130592_activity_title);

    // The music_controls ViewStub is filled with radio_controls, and NO_ID keeps the inflated
    // view's own id. If inflation returns null, the stub is hidden.
    final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);
      final View controlView = musicControls.inflate();
      if (controlView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(this.layoutManager);
    // themeId is resolved only while it still holds -1.
    if (themeId == -1) {
      themeId = AppUtils.getAppNameResId(this);
    }

    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote. A saved trackInfoItem means a lookup was in
    // progress, which gettingTrackInfo records for the load below.
    if (savedInstanceState != null) {
      final Bundle state = savedInstanceState;
      this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = state.getString("LastBad7Html");

      this.trackInfoItem =
          (AudioItem) state.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }

      this.trackInfoTitle = state.getString("TrackInfoTitle");
      this.trackInfoAlbum = state.getString("TrackInfoAlbum");
      this.trackInfoArtist = state.getString("TrackInfoArtist");
      this.trackInfoYear = state.getString("TrackInfoYear");
      this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      this.trackInfoDescription = state.getString("TrackInfoDescription");
      this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

      this.statusText = state.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(statusText);
      }

      startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
      needRefresh = state.getBoolean("NeedRefreshAction");
      this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is read only on a fresh start, so recreating the activity does not replay
      // it.
      if (savedInstanceState == null) {
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Don't autoplay if we've restored state or were started from the notification.
    this.autoPlay = savedInstanceState == null && !fromNotification;

    // When the manager is idle, an expandable playlist is loaded from the saved file with max age
    // 86400000, or 0 while a track-info dialog was shown or pending. Otherwise a fixed playlist is
    // built now from the resource arrays, with getPlaylistMode's shuffle mode and repeat OFF, and
    // is shown at once.
    if (!Radio130592_PlaylistManager.isLoading(this)) {
      this.playlistExpandable =
          Playlist
              .isExpandable(this, R.array.Radio130592_track_types, R.array.Radio130592_track_files);
      if (this.playlistExpandable) {
        needRefresh = true;
        loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio130592/radio_playlist_93";
        final Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Radio130592_track_files,
            R.array.Radio130592_track_titles,
            R.array.Radio130592_track_descriptions,
            R.array.Radio130592_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.id = getClass().getName();
        this.playlist = tracks.build();
        Radio130592.this.refreshList();
      }
    } else {
      // The playlist manager is already loading the playlist.
      if (savedInstanceState == null) {
        // On a fresh start the flags are recomputed; after recreation the restored ones stand. The
        // refresh progress appears if the manager is expanding.
        needRefresh = playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio130592_track_types,
                R.array.Radio130592_track_files);
      }

      if (Radio130592_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyColors for the theme's toolbar text color.
    applyColors(0xffffffff);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Dialog 2 shows the track info. Its view is kept in trackInfoView for onPrepareDialog and for
   * saving the scroll offset, and both OK and cancel clear showingTrackInfo. Dialog 3 is the
   * indeterminate progress shown during a lookup.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2: // track info
        this.trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int whichButton) {
                Radio130592.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                Radio130592.this.showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3: // getting track info
        final ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress cancels a running lookup and removes the dialog, so the next
        // showDialog(3) builds it again. With no task running, cancelling changes no fields.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (Radio130592.this.infoTask != null) {
              Radio130592.this.infoTask.cancel(true);
              Radio130592.this.infoTask = null;
              Radio130592.this.trackInfoItem = null;
              Radio130592.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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

    // The refresh item is kept only while needRefresh is set. If showRefreshAction deferred the
    // progress start, it runs now that the item is known.
    if (Radio130592.this.needRefresh) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);

      if (this.startProgressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Stops work tied to this activity: the info lookup, the blinker and the service reference.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    this.trackInfoItem = null;

    if (blinkHandler != null) {
      blinkHandler.stop();
    }
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Refresh saves the scroll position first, because refreshList, which runs after expansion,
      // ends with restoreScroll.
      case R.id.refresh:
        this.saveListState();
        this.expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio130592");
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // With a track in the service, the share text is its now-playing text in listening_to,
      // unless that text is no_track, and a remote item then adds a space and its uri. Without a
      // track, listeningTextFor describes the playlist's current item. For example, text T on a
      // remote item with uri U gives the listening_to text for T, a space, then U.
      case R.id.share:
        String shareText = "";

        if (audioService != null && audioService.hasTrack()) {
          final String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 &&
              !text.equals(Radio130592.this.getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, text);
          }

          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = listeningTextFor(this.playlist.getCurrentItem());
          }
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              AppUtils.getAppName(this,
                  Radio130592.this.themeId));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat-mode menu items need a playlist, while the shuffle items apply even without one.
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll position and playlist state are saved each time the screen is paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * For dialog 3, a lookup is started for trackInfoItem, and a live stream's result reaches
   * showTrackInfo, which swaps the progress for dialog 2. For dialog 2, each section is filled or
   * hidden from the trackInfo fields.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 3) {
      final AudioItem trackId = this.trackInfoItem;
      // Without an item, a toast is posted and no lookup starts.
      if (trackId == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              Toast
                  .makeText(Radio130592.this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          });
        }
        return;
      }
      // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which case the
      // unknown result is shown at once.
      if (trackId.type.isLiveStream()) {
        if (hasNewHtml(trackId.uri)) {
          this.trackInfoItem = trackId;
          final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
            @Override
            public final void onStreamInfo(final StreamInfo info) {
              Radio130592.this.showTrackInfo(trackId, info);
            }
          };
          final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
          this.infoTask = streamInfoTask;
          streamInfoTask.execute(new String[] {
              trackId.uri
          });
          return;
        }
        showTrackInfo(trackId, StreamInfo.unknown());
        return;
      }
      this.trackInfoItem = trackId;
      final TrackInfoCallback listener = new Radio130592TrackInfoCallback(this, trackId);
      // Assets are opened relative to the playlist folder, so folder F and uri a give F/a; a null
      // or empty folder leaves the uri as is. If openFd throws, the lookup is dropped and a toast
      // is posted.
      if (trackId.isAsset()) {
        AssetInfoTask task = new AssetInfoTask(listener);
        this.infoTask = task;
        try {
          String path = trackId.uri;
          // This branch reads playlist.folder, or this screen's default folder while no playlist is loaded.
          String folder = this.playlist != null ? this.playlist.folder : "Radio130592/radio_playlist_93";
          if (folder != null && !"".equals(folder)) {
            path = folder + "/" + path;
          }

          task.execute(new AssetFileDescriptor[] {
              Radio130592.this.getAssets().openFd(path)
          });
        } catch (IOException ex) {
          ex.printStackTrace();
          this.infoTask = null;
          this.trackInfoItem = null;
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                Toast
                    .makeText(Radio130592.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      } else {
        // Any other item is read by RemoteInfoTask from its uri.
        final RemoteInfoTask task = new RemoteInfoTask(listener);
        this.infoTask = task;
        task.execute(new String[] {
            trackId.uri
        });
      }
    } else if (id == 2) {
      // Each section's heading, divider and text are shown only when its string is non-empty. The
      // title falls back to track_has_no_title.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
              this.trackInfoTitle :
              getString(R.string.track_has_no_title));
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (infoText != null) {
            infoText.setText(this.trackInfoArtist);
            infoText.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        infoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (infoText != null) {
            infoText.setText(this.trackInfoAlbum);
            infoText.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (infoText != null) {
            infoText.setText(this.trackInfoYear);
            infoText.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (infoText != null) {
            infoText.setText(this.trackInfoShoutcast);
            infoText.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        infoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (infoText != null) {
            infoText.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (infoText != null) {
            infoText.setText(this.trackInfoDescription);
            infoText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after this pass, once the new text is in
              // place.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio130592.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 set the pending item as ringtone, notification or alarm sound when the first
   * result is a grant. The pending request is cleared afterwards in every case, including the
   * codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String permissions[], final int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable playlist refreshes ads and follows the manager's stored status:
    // EXPANDED expands again, SAVED reloads the file, and any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Radio130592_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000L);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress until onPause clears the flag.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys match those read in onCreate, including LastBad7Html. The dialog's scroll offset is
   * read from the live view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        final int scrollY = scrollView.getScrollY();
        this.trackInfoScrollY = scrollY;
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding prevents a second bind while the first is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      final Intent intent =
          new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, Radio130592.this,
              AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBindRequested) {
      // cacheBindRequested keeps bindService's result, so onStop unbinds only after a bind that
      // was accepted.
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio130592.this, AudioCacheService.class), cacheConnectionListener, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and nulls the field, so registrations stay paired.
    if (audioServiceReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Radio130592.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new Radio130592.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Radio130592.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    this.updateNowPlaying();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
   * unbinds both services, unregisters the three receivers and drops cached views, so that onStart
   * begins from a clean state.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio130592_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (this.serviceBound || this.serviceBinding) {
      unbindService(audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBindRequested) {
      unbindService(cacheConnectionListener);
      this.cacheBindRequested = false;
      this.cacheBound = false;
      this.audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Seeds the manager with a playlist built from an expander with this screen's folder, shuffle
   * mode, repeat OFF and id but no tracks added. It then sends the resource arrays to expand and
   * asks for a save afterwards. The PLAYLIST_EXPANDED branch of playlistManagerReceiver picks up
   * the result.
   */
  private void expandPlaylist() {
    final Intent intent =
        new Intent("net.mivorio.dev278432.app406510.Radio130592.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio130592_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio130592/radio_playlist_93";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio130592_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio130592_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio130592_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio130592_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio130592_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130592_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /** Refresh list of playlist items */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
              this,
              this,
              Radio130592.this.playlist,
              R.layout.audio_list_row_radio130592));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) Radio130592.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(Radio130592.this.playlist);
      }
    }

    restoreScroll();

    if (Radio130592.this.playlist != null && Radio130592.this.audioService != null) {
      if (Radio130592.this.autoPlayTrack >= 0) {
        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          Radio130592.this.playTrack(Radio130592.this.autoPlayTrack);
        }
        Radio130592.this.autoPlayTrack = -1;
      } else {
        if (Radio130592.this.autoPlay) {
          final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            Radio130592.this.playTrack(0);
          }
        } else {
          // With nothing to auto-play it returns early, and autoPlay is already false in this
          // branch.
          return;
        }
      }
      Radio130592.this.autoPlay = false;
    }
  }

  /**
   * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The stored PLAYLIST_MODE wins; without one the playlist's or service's mode is used.
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String storedMode = prefs.getString("PLAYLIST_MODE", null);
      if (storedMode != null) {
        // valueOf throws when the stored text is not a ShuffleMode name.
        mode = Playlist.ShuffleMode.valueOf(storedMode);
      }
    }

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
   * Returns the stored REPEAT_MODE, or OFF when none is stored; the playlist's own mode is not
   * consulted.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    final String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
  }

  /**
   * Scrolls to listIndex from the activity's own preferences, or to 0 when it is unset.
   */
  private void restoreScroll() {
    final SharedPreferences prefs = Radio130592.this.getPreferences(0);
    if (prefs != null) {
      final int index = prefs.getInt("listIndex", 0);
      if (Radio130592.this.layoutManager != null) {
        Radio130592.this.layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is saved as 0.
   * The playlist's playback state and current index are stored alongside it.
   */
  void saveListState() {
    if (this.layoutManager != null) {
      int topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topPosition == -1) {
        topPosition = 0;
      }
      final SharedPreferences prefs = Radio130592.this.getPreferences(0);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topPosition);

          if (Radio130592.this.playlist != null) {
            editor.putString("playerState", Radio130592.this.playlist.playbackState.name());
            editor.putInt("currentTrack", Radio130592.this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True when this screen's playlist matches the service's. Most UI updates coming from the
   * service are gated on it.
   */
  private boolean isPlaybackActive() {
    return this.audioService != null && this.playlist != null &&
        this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Before Android M, writing settings needs no runtime grant, so the result is true there.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        result = false;
      }
    }
    return result;
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasPhone() {
    final TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expands the refresh item at once when it exists. Otherwise it sets startProgressWhenReady so
   * that onCreateOptionsMenu starts the progress.
   */
  private void showRefreshAction() {
    boolean needPostedProgressStart = false;
    if (this.refreshMenuItem != null) {
      final MenuItem item = this.refreshMenuItem;
      MenuItemCompat.expandActionView(item);
    } else {
      needPostedProgressStart = true;
    }
    this.startProgressWhenReady = needPostedProgressStart;
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      final MenuItem item = this.refreshMenuItem;
      MenuItemCompat.collapseActionView(item);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Runs only while the service holds this playlist. The title is written only when trackTitleView
   * is null, which playTrack and onStop arrange. The time shows the formatted position or 0:00.
   * While playing, any pending progress run on currentTimeView is removed before a new one is
   * posted, so one chain runs on that view.
   */
  void updateNowPlaying() {
    if (this.audioService != null && this.isPlaybackActive()) {
      if (this.audioService.hasTrack()) {
        if (Radio130592.this.trackTitleView == null) {
          Radio130592.this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        final int currentTime = this.audioService.getPosition();
        Radio130592.this.setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
        if (this.audioService.isPlaying() && Radio130592.this.currentTimeView != null) {
          Radio130592.this.currentTimeView.removeCallbacks(Radio130592.this.progressRunnable);
          Radio130592.this.currentTimeView.postDelayed(Radio130592.this.progressRunnable, 1000);
        }
      } else {
        Radio130592.this.setTimeText("0:00");
      }
      Radio130592.this.updatePlayButtons(audioService.isPlaying());
    }
  }

  /** Hand the given playlist to the audio service, keeping the service's current position where it matches. */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is used only when the item there is the service's current item.
          // Otherwise that item is searched for in the new list, first by item and then by uri.
          // For example, if the service's index points elsewhere but the new list holds the
          // current item at index 1, indexOf gives 1 and that becomes the current index.
          int currentItemIndex = servicePlaylist.getCurrentIndex();
          if (currentItemIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), this.audioService.getCurrentItem())) {
            final AudioItem currentAudioItem = this.audioService.getCurrentItem();
            if (currentAudioItem != null) {
              currentItemIndex = newPlaylist.indexOf(currentAudioItem);
              if (currentItemIndex == -1) {
                currentItemIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
              }
            } else {
              currentItemIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentItemIndex)) {
            newPlaylist.setCurrentIndex(currentItemIndex);
          }
        }
        // The new list copies the service's playback state before being handed over.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  /**
   * Needs a bound cache service and a non-empty name, and checks for the file at the path the
   * service builds from that name.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(this.audioCacheService.getCachedPath(fileName)).exists();
  }

  /**
   * Uses the same TimeFormatter as updateNowPlaying, so both paths show times alike.
   */
  private static String formatTime(final int position) {
    return TimeFormatter.format(position);
  }

  private static boolean isSeekable() {
    return false;
  }

  private static boolean showsElapsedTime() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }
}
