/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * playback service and a bound cache service from it. On create the playlist is either requested
 * from the playlist-manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver, or built directly from resource arrays. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. The playback connection reconciles this
 * activity's playlist with the service's, after which state, position and now-playing broadcasts
 * update the header views. Context menu actions pass through write-settings and storage permission
 * checks before handing ringtone work to a separate service, and track info is fetched by
 * background tasks shown through dialog 3 (progress) and then dialog 2 (details).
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

/**
 * Acts as click listener for the header buttons and as both adapter callbacks, which is why
 * refreshAdapter passes this three times to the PlaylistAdapter constructor. Row clicks play a
 * track directly; long presses build a context menu whose item id is the row position and whose
 * group id selects the action.
 */
public class Radio130593 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it with the key
    * "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId, and it is later
    * passed to AppUtils.getAppName to build the fallback share text.
    */
   int themeVariant = -1;
   /**
    * True only on a fresh launch that did not come from a notification; whichever of
    * refreshAdapter or the playback connection first sees both a playlist and a service consumes
    * it and resets it to false.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * serviceBound is set by the connection callback, while bindRequested marks that bindService
    * was already called, so onStart does not bind twice before the callback arrives; onStop
    * unbinds when either is set.
    */
   private boolean serviceBound;
   private boolean cacheBound;
   private boolean bindRequested;
   private boolean cacheBindRequested;
   /**
    * Records that the refresh spinner must start once onCreateOptionsMenu supplies the menu item;
    * it survives rotation through the saved instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Pending permission request: type is 1 (ringtone), 2 (notification) or 3 (alarm) and arg is
    * the row position; -1 in either means nothing is pending. Every completion, denial or cancel
    * path resets both to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionArg = -1;
   private PlayerType playerMode = PlayerType.STREAM;
   private Toast toast = null;
   private int primaryColor = 0xDFFFFFFF;
   private int accentColor = 0xDFFFFFFF;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * Last text put in the title view; handlers compare it with the no_track string to decide
    * whether a stopped player should blank the title.
    */
   private String statusText;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private View trackInfoView;
   /**
    * Fields backing the track-info dialog (id 2); they are written by showTrackInfo, read by
    * resetTrackInfoStatus and saved in onSaveInstanceState so the dialog can be rebuilt after
    * rotation.
    */
   boolean showingTrackInfo;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoShoutcast;
   String trackInfoDescription;
   String trackInfoYear;
   String trackInfoTitle;
   int trackInfoScrollY;
   /**
    * Item whose info is being fetched; a non-null value restored after rotation makes onCreate
    * pass a zero age to the playlist load instead of one day.
    */
   AudioItem pendingTrack;
   /**
    * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask metadataTask;
   private CacheSession metadataDialogTask;
   /**
    * Volatile because info tasks may touch it off the UI thread; isNewHtml compares a URI with it,
    * and it is saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private PlaylistSyncTask syncTask;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private LocalBroadcastManager broadcastManager;
   private int toolbarColor;
   /**
    * Whether the playlist comes from the manager service; decides saving in onStop and reloading
    * in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Phase of the pause blink: the next Blinker tick shows the time view when true and hides it
    * when false.
    */
   private boolean titleBlinkState = false;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it and
    * drops refreshMenuItem.
    */
   private boolean needRefresh;
   private MenuItem refreshMenuItem;
   /**
    * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
    * means none, and it is reset to -1 once used.
    */
   private int autoPlayTrack = -1;
   private int rotation = -1;
   /**
    * Created while the activity is constructed on the main thread, so its posts run on the UI
    * thread; info-task callbacks use it to touch dialogs and views.
    */
   private final Handler handler = new Handler();
   /**
    * Runs when the playback service binds: captures the service, refreshes the header and then
    * makes the activity and the service share one playlist before any pending autoplay starts.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder's serviceRef.get() can yield null, which is why every later use of
         // audioService checks for null first.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         // A paused track in this playlist keeps the elapsed time blinking after reconnecting, for
         // example after rotation.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }

         // If our playlist doesn't match the one in the service, correct it
         if (playlist != null && audioService != null) {
            // Three outcomes: the service has no list (or an empty one) and receives ours, the
            // lists match and ours is replaced by the service's instance so both share current
            // index and states, or they differ and neither changes.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // No resident playlist so copy current to it
               audioService.setPlaylist(playlist);
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
               // Copy back current items
               playlist = servicePlaylist;
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // && binds tighter than ||, so this reads stopped || (paused && different list): a
            // paused track of this same list is never restarted, while a paused track of another
            // list is replaced.
            boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
            // An explicit autoplay index wins over the plain autoplay flag, which starts at row 0;
            // both are consumed even when mayStart is false, so a later reconnect does not start
            // playback.
            if (autoPlayTrack >= 0) {
               if (mayStart) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (mayStart) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Binds the cache service and points it at its working file before loading the saved cache file
    * if one is present.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.switchCurrentFile("audio_cache.dat");
         audioCacheService.loadFileIfAvailable("Radio130593_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The cached lookup reference belongs to the lost service connection, so it is dropped
         // with it.
         metadataDialogTask = null;
      }
   };

   // Toggles the current time display while playback is paused
   private Blinker blinkTimer = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (titleBlinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipping after each tick alternates visible and invisible; stop() callers set the
            // view back to VISIBLE explicitly, since the last tick may have hidden it.
            titleBlinkState = !titleBlinkState;
         }
      }
   });

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Background pass that reconciles each playlist row with its cache record: it clears pinned
    * flags whose files are gone, confirms or resets downloaded files, starts queued downloads,
    * fixes stale playing states and marks the current track. The result is a Boolean that tells
    * onPostExecute whether to redraw the list; the fields of activity are read from the worker
    * thread.
    */
   final class PlaylistSyncTask extends AsyncTask {
      Radio130593 activity;

      @Override
      protected Object doInBackground(Object[] objects) {
         boolean changed = false; // Used to capture if any items in the playlist changed state.
         Playlist playlist = activity.playlist;
         if (playlist != null && activity.audioCacheService != null) {
            // When storage is unavailable, isCached is false for every row, so every pinned item
            // is unflagged and every downloaded item reset to NONE.
            boolean allowStreaming = NetworkState.isStorageAvailable();
            boolean allowDownloads = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
               // When the service plays another list, AudioItem.empty() is compared instead of the
               // service's current item.
               boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentPlaying = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // Checking isCancelled each row lets onStop's cancel(true) end the loop between
               // items.
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }
                  String uri = item.uri;
                  boolean instanceIsCurrent = item.isSameAs(currentPlaying);
                  // Rows the cache service does not track are skipped by the cache checks but can
                  // still be marked as playing below.
                  if (activity.audioCacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     // Pinned items only lose their flag when the file is gone; an existing file
                     // leaves changed false.
                     if (cacheItem.cached) {
                        // Pinned cache items should still be there
                        boolean isCached = allowStreaming && activity.isCachedFile(cacheItem.fileName);
                        if (!isCached) {
                           activity.audioCacheService.setItemFlag(uri, false);
                           changed = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // A DOWNLOADED row always counts as changed: it becomes pinned if its file
                        // exists, otherwise its state drops to NONE.
                        boolean isCached = allowStreaming && activity.isCachedFile(cacheItem.fileName);
                        if (isCached) {
                           activity.audioCacheService.setItemFlag(uri, true);
                        } else {
                           // File vanished so change the state
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     // Check for queued downloads
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued downloads start only if downloads are allowed, the item is
                     // downloadable and it is not a live stream; otherwise the row stays QUEUED.
                     if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.downloadDefault(item.uri);
                        }
                     } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !instanceIsCurrent)) {
                        // Cached or streaming file is not actually playing
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        // A row left as PLAYING or STREAMING while the service plays another list
                        // or another item is demoted to STOPPED.
                        changed = true;
                     }
                  }
                  // Mark the track currently playing
                  if (playlistIsCurrent && instanceIsCurrent) {
                     // Only the service's current item in the current list gets a live state:
                     // STREAMING or PLAYING while playing, PAUSED when paused, and nothing when
                     // stopped.
                     CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                     if (activity.audioService.isPlaying()) {
                        newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                     } else if (activity.audioService.isPaused()) {
                        newState = CacheItem.CacheState.PAUSED;
                     }
                     if (newState != CacheItem.CacheState.NONE) {
                        activity.audioCacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // No audio service connected
               int count = activity.playlist.size();
               // Without a service no row can be playing, so only the file checks on pinned and
               // downloaded items run.
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }
                  String uri = item.uri;
                  if (activity.audioCacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     if (cacheItem.cached) {
                        // Pinned cache items should still be there
                        boolean isCached = allowStreaming && activity.isCachedFile(cacheItem.fileName);
                        if (!isCached) {
                           activity.audioCacheService.setItemFlag(uri, false);
                           changed = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean isCached = allowStreaming && activity.isCachedFile(cacheItem.fileName);
                        if (isCached) {
                           activity.audioCacheService.setItemFlag(uri, true);
                        } else {
                           // File vanished so change the state
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) { // We have a playlist, but no cache service
            AudioCacheService service = activity.audioCacheService;
         }
         // The primitive is boxed into a Boolean for the raw AsyncTask signature, and
         // onPostExecute casts it back.
         return changed;
      }

      @Override
      protected void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled task skips the redraw even when rows changed.
         if (!isCancelled() && changed) {
            // If anything changed then refresh the playlist
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
    * Applies playlist-manager results: LOADED and EXPANDED swap in the new playlist, NOT_LOADED
    * falls back to a full expansion, and EXPANDED or an expansion error stop the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced; it is also true when the service has no
            // playlist, so the new list is then installed in it.
            boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            // Shuffle and repeat come from the saved preferences and overwrite whatever the loaded
            // playlist carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist newPlaylist = Radio130593_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist reads the playlist field as well as its argument, so the
               // field must be assigned first, as it is just above.
               syncServicePlaylist(playlist);

               // Update UI
               refreshAdapter();
               // Only a loaded list is saved here; an expanded list was already requested with
               // SAVE_AFTER_EXPANDING in refreshPlaylist.
               savePlaylist();
               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioManager.STREAM_MUSIC;
               }
               updatePlaybackUi();
               if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         } else if ("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was on disk, so the playlist is rebuilt from the resource arrays.
            refreshPlaylist();
         } else if ("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist newPlaylist = Radio130593_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               // Update UI
               refreshAdapter();
               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioManager.STREAM_MUSIC;
               }
            }
            // Runs even when the manager returned no playlist, so the spinner never stays up after
            // an expansion.
            hideRefreshSpinner();
         } else if ("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra is an enum name; PlaylistStatus.valueOf throws
            // IllegalArgumentException for any other string.
            String statusCode = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Applies playback-service broadcasts to the header controls and list rows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another activity's playlist are ignored, so this header only follows
         // its own list.
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
            intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state string.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Pause shows the play button and starts the time blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               // Playing refreshes the header, shows pause and stops the blink with the time left
               // visible.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Preparing shows the service's now-playing text and resets the seek bar and time
               // to zero for the new track.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // onStop clears seekBar, so it is looked up again here before being reset.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is blanked unless it already reads no_track, which stays shown.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Update current position row
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Redraws every row so the row showing the current position follows the new state.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 and is formatted by TimeFormatter into the time
            // text even when there is no seek bar.
            if (seekBar != null) {
               int newPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
               seekBar.setProgress(newPosition);
               setCurrentTimeText(TimeFormatter.format(newPosition));
            } else {
               int newPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(newPosition));
            }
         } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track; non-empty text becomes blank when the service is stopped
            // and the title is not already no_track.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               }
            }
            statusText = nowPlaying;
            setTrackTitle(statusText);

         } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

         } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
            // Errors are shown in the title line and replace any now-playing text.
            String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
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

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio130593_activity_title);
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
      // Reachability is decided by the shared static checker, keyed by "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Reloads the content ad once the base class signals a delayed ad load.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio130593");
   }

   /**
    * Builds the row menu: each entry's item id is the row position and its group id is the action
    * code read by onContextItemSelected. Group 6 is track info, 1 ringtone, 2 notification sound,
    * 3 alarm sound and 4 share, each added only when its flag allows it.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {
      int itemID;
      int groupID;
      if (playlist == null || !playlist.isValidIndex(position)) {
         // No context menu, just ignore it.
         return;
      }
      // A null row still gets a menu, titled with the generic header and without the track-info
      // entry.
      AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         itemID = position;
         groupID = 6;
         menu.add(groupID, itemID, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires hasTelephony, since setRingtoneFromItem refuses ringtones
      // without it.
      if (ringtoneEnabled && hasTelephony()) {
         groupID = 1;
         itemID = position;
         menu.add(groupID, itemID, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         groupID = 2;
         itemID = position;
         menu.add(groupID, itemID, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         groupID = 3;
         itemID = position;
         menu.add(groupID, itemID, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         groupID = 4;
         itemID = position;
         menu.add(groupID, itemID, 0, R.string.audio_context_menu_share);
      }
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
    * none.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Maps RingtoneManager types (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4) to display
    * names; any other value throws.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 4:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private void setRingtoneFromItem(final int position, int type) {
      // Checks run in order and each failure shows its own toast and returns: storage mounted,
      // playlist present, valid row, not a live stream, telephony for ringtones.
      if (!isExternalStorageMounted()) {
         String typeName = getRingtoneTypeName(type);
         String text = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(Radio130593.this, text, Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null) {
         Toast.makeText(Radio130593.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
      }
      if (item == null) {
         Toast.makeText(Radio130593.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      // Live streams have no file, so they cannot become sounds.
      if (item.type.isLiveStream()) {
         String typeName = getRingtoneTypeName(type);
         String text = getString(R.string.unable_to_set_live_stream, typeName);
         Toast.makeText(Radio130593.this, text, Toast.LENGTH_LONG).show();
         return;
      }
      // Only the ringtone type needs a phone; notification and alarm sounds can still be set.
      if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(Radio130593.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      // If we got this far, we can set the item
      // Launch a service to perform the action.
      Intent ringtoneIntent = new Intent(Radio130593.this, SetRingtoneService.class);
      // Work is handed to SetRingtoneService with the item, the playlist folder and the
      // RingtoneManager type.
      ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
      ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
      startService(ringtoneIntent);
   }

   /**
    * getItemId is the row position set in onCreateContextMenu. NO_POSITION and unknown groups
    * fall through to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Positions come from the item id set in onCreateContextMenu.
      int position = item.getItemId();
      if (position == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(item);
      }
      String text = null;
      int groupId = item.getGroupId();
      switch (groupId) {
         // Groups 1 to 3 are the pending-permission type codes, not RingtoneManager types;
         // requestPermissionForType maps them, for example 3 to TYPE_ALARM (4). Without
         // WRITE_SETTINGS the settings screen is requested first, and onActivityResult retries.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestPermissionForType(1, position);
               } else {
                  requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestPermissionForType(2, position);
               } else {
                  requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestPermissionForType(3, position);
               } else {
                  requestWriteSettingsPermission(3, position);
               }
            }
            break;
         case 4:
            // The share text falls back to the listening_to string with the app name when the item
            // gives none.
            if (shareEnabled) {
               Intent shareIntent = null;
               AudioItem itemToShare = null;
               if (playlist != null) {
                  itemToShare = playlist.getItem(position);
                  if (itemToShare != null) {
                     text = getShareText(itemToShare);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, themeVariant));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(Radio130593.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Radio130593.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         // Only stores the item and opens the progress dialog; onPrepareDialog(3) starts the
         // actual lookup.
         case 6: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  pendingTrack = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         // Downloads a track and plays it once cached: a pending service intent for AudioService's
         // play action is given to the cache service, directly if bound or through a DOWNLOAD
         // start intent otherwise.
         case 11: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem == null || !audioItem.isDownloadable()) {
                  break;
               }
               if (audioItem.type.isLiveStream()) {
                  break;
               }

               // Got a valid audio item that would work to play
               final int requestCode = RequestCodes.next();
               // Two separate RequestCodes.next() values keep the play and load PendingIntents
               // distinct, since PendingIntent matching ignores extras.
               Playlist playlistForIntent = playlist;
               String titleForIntent = audioItem.title;
               Intent playTrackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
               playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
               playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
               if (playlistForIntent != null) {
                  playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistForIntent.id);
               }
               playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio130593_PlaylistManager.getActionPrefix());
               if (titleForIntent != null && !titleForIntent.isEmpty()) {
                  playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", titleForIntent);
               }
               // Lets the playback service reload this activity's playlist file when it handles
               // the play request.
               Intent loadPlaylistActionIntent = Radio130593_PlaylistManager.createLoadIntent(this, "Radio130593_playlist.json");
               PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistActionIntent, 0);
               playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

               PendingIntent playTrackService = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
               if (playTrackService != null) {
                  // Send this downloadFile to the cache service
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(audioItem.uri, false, true, playTrackService);
                  } else {
                     // Cache service is not running. Launch it with a download intent and autoplay flag set.
                     Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     // The service started here receives the URI, the autoplay flag and the
                     // pending play intent.
                     downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playTrackService);
                     startService(downloadIntent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio130593");
               } else {
                  Toast.makeText(Radio130593.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         }
         case 12: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable()) {
                  if (!audioItem.type.isLiveStream()) {
                     // Got a valid audio item so download it.
                     // Start with the download action and pass it to the audio cache service, this will also launch the service if it's not running.
                     if (audioCacheService == null) {
                        // Starting the cache service with a DOWNLOAD action also launches it when
                        // it is not running; autoplay stays false.
                        Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     } else {
                        // A bound service downloads with its default settings.
                        audioCacheService.downloadDefault(audioItem.uri);
                     }
                  }
               }
            }
            break;
         }
         case 13: {
            // Cancelling needs the bound service; with none bound the request is silently dropped.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // Groups 14 and 15 both simply play the row.
         case 14:
         case 15:
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130593");
            break;
         case 16: {
            if (audioService != null && playlist != null) {
               // Pause applies only when the row is the service's current item in this same
               // playlist; otherwise nothing happens.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = AudioManager.STREAM_MUSIC;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
               }
            }
            break;
         }
         case 17: {
            if (audioService != null && playlist != null) {
               // Stop uses the same guard as pause, so stopping another activity's track from here
               // is impossible.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = AudioManager.STREAM_MUSIC;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
            break;
         }
         case 18: {
            if (audioService != null && playlist != null) {
               boolean refreshList = false;
               // Resets the saved progress to 0; if the row is the current one playback is stopped
               // first, and the list redraws only when something was reset.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = AudioManager.STREAM_MUSIC;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  }
                  refreshList = true;
               } else if (audioCacheService != null) {
                  // A non-current row's progress can only be reset while the cache service is
                  // bound.
                  audioCacheService.setItemProgress(playlist.getUri(position), 0);
                  refreshList = true;
               }
               if (refreshList) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Cache management items
         case 19: {
            // Deletes the row's cached file, through the bound service or by starting it with a
            // DELETE action.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     // Start with the delete action and pass it to the audio cache service, this will also launch the service if it's not running.
                     Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  }
               }
            }
            break;
         }
         // Unknown groups go to the superclass; every handled group returns true below, even when
         // its guard did nothing.
         default:
            return super.onContextItemSelected(item);
      }
      // Handle the context menu
      return true;
   }

   private static String getAnalyticsEvent() {
      // Yields "radio_event": "Radio" lowercased to "radio" plus "_event".
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Also stores the text in statusText; the view is looked up lazily because onStop and playTrack
    * clear the cached reference.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void savePlaylist() {
      // Saves to "Radio130593_playlist.json" through the manager service.
      Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.SAVE", null, Radio130593.this, Radio130593_PlaylistManager.class);
      saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130593_playlist.json");
      // Insert the current playlist so it won't have to load from disk.
      Radio130593_PlaylistManager.setCurrentPlaylist(playlist);
      // The in-memory playlist is handed to the manager before the save starts, so it need not
      // reload from disk.
      startService(saveIntent);
   }

   private void syncServicePlaylist(Playlist newPlaylist) {
      // Installs newPlaylist in the service, carrying over the service's current track when both
      // describe the same list. If the service's list is different and does not match, it returns
      // early and leaves the service alone.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // isEqualTo() is tested against the field playlist, not newPlaylist. Callers assign the
            // field first, so here both refer to the same object.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // The service's index is trusted only if it points at the service's current item;
               // otherwise that item is searched in the new list, first as an item and then by
               // URI.
               int serviceIndex = servicePlaylist.getCurrentIndex();
               if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                  // Index is incorrect so get current item and try to match it with the new list
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     // Example: the service index is 3 but row 3 is not the playing item; if that
                     // item is found at row 5 of newPlaylist, row 5 becomes current.
                     serviceIndex = newPlaylist.indexOf(currentItem);
                     if (serviceIndex == -1) {
                        serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     serviceIndex = -1;
                  }
               }
               // An index of -1 (item not found or no current item) fails isValidIndex, so the new
               // list keeps its own current index.
               if (newPlaylist.isValidIndex(serviceIndex)) {
                  newPlaylist.setCurrentIndex(serviceIndex);
               }
            }
            // The service's playback state is copied whenever the service has a playlist, equal or
            // not.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = AudioManager.STREAM_MUSIC;
      }
   }

   private void playTrack(int position) {
      // The index is set on the playlist even without a service, so the selection survives until
      // one is bound.
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      // The item comes from the adapter, which must hold the same list as playlist for the index
      // to line up.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null) {
         audioItem = adapter.getItem(position);
      }
      if (audioItem != null && audioService != null) {
         // The service gets this playlist and the index; the play action itself is sent as a start
         // intent.
         audioService.setPlaylist(playlist);
         audioService.playerType = AudioManager.STREAM_MUSIC;
         audioService.setAutoPlay(false);

         Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Radio130593.this, audioService.getClass());
         playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
         startService(playTrackIntent);
         // Clearing the cached view makes updatePlaybackUi take the title from the service again,
         // since it only sets the title when the view is null.
         trackTitleView = null;

         // Binding with the same intent makes sure the header hears from the service when it was
         // not bound yet.
         if (!serviceBound) {
            bindRequested = true;
            bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Sets up controls and list, restores saved state, then starts loading the playlist: via the
      // manager when expandable, directly from resource arrays when not.
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(Radio130593.this);
      setToolbarTitle(R.string.Radio130593_activity_title);
      // The header controls are inflated into a ViewStub; View.NO_ID keeps the ids declared in
      // radio_controls.
      ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
      if (headerStub != null) {
         headerStub.setLayoutResource(R.layout.radio_controls);
         headerStub.setInflatedId(View.NO_ID);
         if (headerStub.inflate() == null) {
            headerStub.setVisibility(View.GONE);
         }
      }
      // Header buttons are found once and wired to onClick.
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
      // The list view is used without a null check, so the layout must contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeVariant == -1) {
         themeVariant = AppUtils.getAppNameResId(this);
      }
      boolean showingInfo = false;
      boolean restoredMetadata = false;
      // On rotation every track-info field, the title, the spinner flag and the expandable flag
      // come back from the bundle.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending lookup restored here forces a zero age on the playlist load below.
         restoredMetadata = pendingTrack != null;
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
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Autoplay reads the intent only on a fresh start, so rotation never starts playback
         // again.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         showingInfo = intent.getBooleanExtra("fromNotification", false);
      }
      // Opening from a notification never autoplays, nor does a restored instance.
      autoPlayPending = savedInstanceState == null && !showingInfo;
      // While the manager is already loading or expanding, no new request is sent; its broadcast
      // will bring the result.
      if (!Radio130593_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio130593_track_types, R.array.Radio130593_track_files);
         if (playlistExpandable) {
            // Use Playlist Manager when it can be expanded
            needRefresh = true;
            // With a dialog showing or info pending, 0 is passed as the maximum age instead of one
            // day.
            long age = 0L;
            if (!showingTrackInfo && !restoredMetadata) {
               age = 86400000L; // Re-expand the playlist every 24 hours
            }
            requestPlaylistLoad(age);
         } else {
            // Expand and use the playlist directly.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The direct path builds the list from the track arrays with the fixed asset folder,
            // the saved shuffle mode and repeat OFF, identified by the class name.
            builder.folder = "Radio130593/radio_playlist_22";
            builder = builder.addTracks(Radio130593.this, R.array.Radio130593_track_files, R.array.Radio130593_track_titles, R.array.Radio130593_track_descriptions, R.array.Radio130593_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            // Copy current state to the new instance
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            // Using the class name as id is what playlist.matches compares against other
            // instances.
            builder.id = Radio130593.this.getClass().getName();
            playlist = builder.build();
            refreshAdapter();
         }
      } else {
         // On a fresh start the expandable flag is recomputed; a restored one came from the
         // bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio130593_track_types, R.array.Radio130593_track_files);
            needRefresh = playlistExpandable;
         }

         // An expansion in progress shows the spinner, deferred until the menu exists.
         if (Radio130593_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }

      // Volume keys adjust music volume while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }
      // -1 tells applyThemeColor to take the color from the toolbar theme.
      applyThemeColor(-1);
   }

   private void requestPlaylistLoad(long maxAgeMillis) {
      // Asks the manager to load "Radio130593_playlist.json"; the age limit in milliseconds is
      // sent as MAX_AGE_MILLISECS.
      Intent loadPlaylistIntent = new Intent("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.LOAD", null, Radio130593.this, Radio130593_PlaylistManager.class);
      loadPlaylistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130593_playlist.json");
      loadPlaylistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadPlaylistIntent);
   }

   private void updatePlaybackUi() {
      // Only runs when the service plays this playlist; otherwise the header keeps its state.
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            // The title is taken from the service only when no cached view exists.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeText = "0:00";
            // A position of -1 shows "0:00"; otherwise TimeFormatter formats it.
            if (position != -1) {
               timeText = TimeFormatter.format(position);
            }
            setCurrentTimeText(timeText);
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying && currentTimeView != null) {
               // Removing before posting keeps one progress chain running, ticking every 1000 ms.
               currentTimeView.removeCallbacks(progressRunnable);
               currentTimeView.postDelayed(progressRunnable, 1000L);
            }
         } else {
            // No item loaded
            setCurrentTimeText("0:00");
         }
         // Update play/pause buttons
         boolean isPlaying = audioService.isPlaying();
         updatePlayPauseButtons(isPlaying);
      }
   }

   private void setCurrentTimeText(String title) {
      // Lazy lookup because onStop and handlers may run before the view is cached.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(title);
      }
   }

   private void applyThemeColor(int color) {
      // -1 means derive the color from the toolbar theme's text color; opaque white is also -1 as
      // an int, so it takes this path too.
      if (color == -1) {
         int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeRes != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
         }
      } else {
         primaryColor = color;
      }
      accentColor = primaryColor;
      int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
      }

      // Play, pause and stop icons are tinted with SRC_IN and the two texts recolored to the same
      // primary color.
      ImageView image = (ImageView) findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView) findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      image = (ImageView) findViewById(R.id.stop);
      if (image != null) {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before API 23 (M) the WRITE_SETTINGS permission has no runtime check, so it counts as
      // granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   private boolean isCachedFile(String fileName) {
      // Null, empty names and a missing cache service all count as not cached; otherwise the cache
      // path is checked on disk.
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   private void requestWriteSettingsPermission(int type, int arg) {
      // The request is stored first so onActivityResult can replay it after the user returns from
      // settings.
      pendingPermissionType = type;
      pendingPermissionArg = arg;

      String title = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            // OK opens the system WRITE_SETTINGS screen for this package with request code 50;
            // Cancel or any other button drops the pending request.
            switch (i) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionType = -1;
                  pendingPermissionArg = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  Uri packageUri = Uri.parse("package:net.mivorio.dev278432.app406510");
                  intent.setData(packageUri);
                  startActivityForResult(intent, 50);
                  break;
               default:
                  pendingPermissionType = -1;
                  pendingPermissionArg = -1;
                  break;
            }
         }

      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
         }
      };
      showPermissionRationale(title, clickListener, onCancelListener);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the settings screen replays the stored request if the permission is now
      // granted, and drops it otherwise.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
               requestPermissionForType(pendingPermissionType, pendingPermissionArg);
            }
         } else {
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // The request code is the type code 1 to 3 passed by requestPermissionForType, so it selects
      // the RingtoneManager type.
      switch (requestCode) {
         case 1: { // Request type: "Set Ringtone"
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Permission granted, perform the action
               setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: { // Request type: "Set Notification Sound"
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: { // Request type: "Set Alarm Sound"
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending pair is cleared after every result, including ones passed to the superclass.
      pendingPermissionType = -1;
      pendingPermissionArg = -1;
   }

   private void requestPermissionForType(int type, int position) {
      // The pair is recorded before any dialog so the asynchronous permission result knows the
      // row.
      pendingPermissionType = type;
      pendingPermissionArg = position;

      // Without storage permission it either explains first or requests directly, then returns;
      // the result arrives in onRequestPermissionsResult.
      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String title = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                  switch (i) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored type doubles as the request code.
                        ActivityCompat.requestPermissions(Radio130593.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                        break;
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                        break;
                  }
               }

            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingPermissionType = -1;
                  pendingPermissionArg = -1;
               }
            };
            showPermissionRationale(title, clickListener, onCancelListener);

            // No explanation needed, we can request the permission.
         } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
         }
         return;
      }
      // With the permission granted the action runs at once; for example type 3 sets an alarm
      // sound with TYPE_ALARM.
      switch (type) {
         case 1:
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            break;
      }
      pendingPermissionType = -1;
      pendingPermissionArg = -1;
   }

   private void showPermissionRationale(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
      // Both buttons share one listener, which tells them apart by the button value.
      new AlertDialog.Builder(this)
              .setMessage(title)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(onCancelListener)
              .create()
              .show();
   }

   private void showRefreshSpinner() {
      // Without the menu item yet, the request is deferred through startProgressWhenReady.
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         // Wait until we have the menu item from onCreateOptionsMenu
         startProgressWhenReady = true;
      }
   }

   /**
    * Also clears the deferred request so a later menu build does not start it again.
    */
   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Share is shown as an action unless shareVisible is false; refresh is kept only while
      // needRefresh is set.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareVisible) {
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
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // Starts a spinner deferred from before the menu existed.
         if (startProgressWhenReady) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   private void refreshPlaylist() {
      // Rebuilds the playlist from the resource arrays via the manager: an empty list with the
      // folder, source, modes and id is seeded first, and the manager adds the tracks from the
      // array ids and saves the result.
      Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio130593_PlaylistManager.class);
      // Store the initial list of files in the playlist.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio130593.this);
      builder.folder = "Radio130593/radio_playlist_22";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      // Copy current state to the new instance
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = Radio130593.this.getClass().getName();
      // Seeding the manager's current playlist lets the expansion keep these properties.
      Radio130593_PlaylistManager.setCurrentPlaylist(builder.build());
      // Now add the reference files
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130593_track_files);
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130593_track_titles);
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130593_track_descriptions);
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130593_track_types);
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio130593_playlist.json");
      // The manager saves after expanding, which is why the EXPANDED handler does not save.
      expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);
      showRefreshSpinner();
   }

   /**
    * Creates the adapter on first use or swaps in the current playlist, restores scroll, then
    * consumes any pending autoplay with the same rule as the playback connection.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         // Nothing to do
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130593));
      } else {
         // Swap in the new data
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreScroll();
      // Now check if we need to start playback
      if (playlist != null && audioService != null) {
         // Playback starts only when the service is stopped or paused on another list; the index
         // is consumed either way.
         if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingSameList = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            // If we are not auto playing
         } else if (!autoPlayPending) {
            // Just skip out
            return;
         } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingSameList = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
               playTrack(0);
            }
         }
         // Reached after either autoplay branch; the early return covers the case where nothing
         // was pending.
         autoPlayPending = false;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Share builds text from the service's current track when it has one, otherwise from the
      // playlist's current row.
      int menuID = item.getItemId();
      boolean rc = false;
      switch (menuID) {
         case R.id.share:
            StringBuilder sb = new StringBuilder();
            // The now-playing text is used unless it is no_track, and a remote item's URI is
            // appended after a space.
            if (audioService != null && audioService.hasTrack()) {
               String uri = null;
               boolean isRemote = false;
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     sb.append(getString(R.string.listening_to, title));
                  }
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  uri = currentItem.uri;
                  isRemote = true;
               }
               if (uri != null && isRemote) {
                  if (sb.length() > 0) {
                     sb.append(" ");
                  }
                  sb.append(uri);
               }
            } else if (playlist != null) {
               // With no current row (-1) nothing is added and the fallback text is used.
               if (playlist.getCurrentIndex() != -1) {
                  sb.append(getShareText(playlist.getCurrentItem()));
               }
            }
            String text = sb.toString();
            // Empty text falls back to the listening_to string with the app name.
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppUtils.getAppName(this, themeVariant));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            rc = true;
            break;
         case R.id.refresh:
            // The scroll position is saved before the rebuild, so restoreScroll returns to it
            // afterwards.
            savePlaylistState();
            refreshPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio130593");
            rc = true;
            break;
         case R.id.goto_current_track:
            // This action always reports that there is no current track.
            Toast.makeText(Radio130593.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            rc = true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               rc = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               rc = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               rc = true;
            }
            break;
         case R.id.stop:
            // Stop is sent only with a bound service, but the item counts as handled either way.
            if (audioService != null) {
               Intent playTrackIntent = new Intent(audioService.getStopAction(), null, Radio130593.this, audioService.getClass());
               startService(playTrackIntent);
            }
            rc = true;
            break;
      }
      // Items left unhandled (rc false) go on to the superclass.
      return rc || super.onOptionsItemSelected(item);
   }

   private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
      // The mode is set on both playlists and saved, so getPlaylistMode returns it later; commit
      // writes synchronously.
      if (playlist != null) {
         playlist.shuffleMode = newMode;
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = newMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
      // The service applies the new repeat mode itself, and the local playlist and preferences
      // follow.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One Toast is reused, so fast toggles replace the text instead of queueing messages.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private boolean isNewHtml(String html) {
      boolean rc = false;
      if (html != null) {
         // Null counts as not new; any other URI is new unless it equals lastBadHtml.
         rc = !html.equals(lastBadHtml);
      }
      return rc;
   }

   void showTrackInfo(final AudioItem track, final StreamInfo info) {
      // Task callbacks may call this off the UI thread, so the state is cleared here and the
      // dialog work is posted to the handler.
      metadataTask = null;
      pendingTrack = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String text;
               // With real stream info the title gains the song title after a blank line, and the
               // text lists status, listeners, peaks, max and bitrate; otherwise the stream text
               // is empty.
               if (info != null && info != StreamInfo.unknown()) {
                  String lineEnding = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = track.title + lineEnding + lineEnding + info.getSongTitle();
                  } else {
                     trackInfoTitle = track.title;
                  }
                  int resId = R.string.metadata_status_offline;
                  // A status of 0 shows offline; any other value shows online.
                  if (info.status != 0) {
                     resId = R.string.metadata_status_online;
                  }
                  text = getString(resId) + lineEnding +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
                    getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = track.title;
                  text = "";
               }
               trackInfoShoutcast = text;
               // Artist, album and year are blanked, so resetTrackInfoStatus hides those sections;
               // the description comes from the playlist item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = track.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // Dialog 2 is filled in onPrepareDialog through resetTrackInfoStatus.
               showDialog(2);
               isNewHtml(track.uri);
            }
         });
      }
   }

   /** Clears the pending lookup, as showTrackInfo does first. */
   void stopTrackInfoLoading() {
      metadataTask = null;
      pendingTrack = null;
   }

   /** New track info is shown from the top, as showTrackInfo does. */
   void refreshTrackInfoFields() {
      trackInfoScrollY = 0;
   }

   private SharedPreferences getPrefs() {
      // This file holds the shuffle and repeat modes; the scroll state goes to getPreferences,
      // which is a separate store.
      return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      // A saved name wins; valueOf throws if it is not a ShuffleMode name.
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      if (savedMode != null) {
         mode = Playlist.ShuffleMode.valueOf(savedMode);
      }
      // Without a saved mode it falls back to the playlist's, then the service's, then SEQUENTIAL.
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

   private Playlist.RepeatMode getRepeatMode() {
      String savedMode = getPrefs().getString("REPEAT_MODE", null);
      // Repeat defaults to OFF when nothing is saved.
      return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
   }

   /**
    * Reposts itself every 1000 ms while the service plays and stops once it does not.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         // Update the state because they might not have had the connection open before
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getPosition();
               // -1 means no position: the seek bar gets -1 and the time shows "0:00".
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  String timeText = TimeFormatter.format(progress);
                  setCurrentTimeText(timeText);
               } else {
                  seekBar.setProgress(progress);
                  setCurrentTimeText("0:00");
               }
               boolean isPlaying = audioService.isPlaying();
               if (isPlaying) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               int progress = audioService.getPosition();
               if (progress != -1) {
                  String timeText = TimeFormatter.format(progress);
                  setCurrentTimeText(timeText);
               } else {
                  setCurrentTimeText("0:00");
               }
               boolean isPlaying = audioService.isPlaying();
               if (isPlaying) {
                  currentTimeView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
      // -1 means no swatch, so the previous toolbar color and header background stay; the text
      // color always goes through applyThemeColor.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
      }
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (headerLayout != null && swatchColor != -1) {
         headerLayout.setBackgroundColor(toolbarColor);
      }
      applyThemeColor(toolbarTextColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Scroll and playlist state are saved on every pause, so they survive being killed in the
      // background.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   private boolean isPlayingThisPlaylist() {
      // True only when both exist and the service's playlist matches this one.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending track is saved only when set, and onCreate treats its return as a lookup to
      // restart.
      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise no value is
      // written and onCreate defaults it to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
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
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   private void savePlaylistState() {
      int firstVisibleRow = 0;
      if (layoutManager != null) {
         // Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
         // state name and current index; nothing is saved without a layout manager.
         firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleRow == RecyclerView.NO_POSITION) {
            firstVisibleRow = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleRow);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void restoreScroll() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Scrolls back to the saved row, or row 0 when none was saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-driven playlists refresh on restart, after refreshing the ad.
      if (playlistExpandable) {
         AdManager.refresh();
         // EXPANDED rebuilds from resources, SAVED reloads the file when it is over a day old, and
         // other states do nothing.
         PlaylistStatus status = Radio130593_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // Do an update on the file if it's more than a day old.
            requestPlaylistLoad(86400000L); // One day in milliseconds
         }
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      // Binds the playback and cache services and registers the three local receivers, each
      // guarded so a repeated onStart does not double them.
      playerMode = PodcastPreferences.getPlayerType(this);
      // Binding means that we can be more certain that the service is running
      // and that the onCreate method has run before we try to use it.
      if (!serviceBound && !bindRequested) {
         // The START action and music stream type go to the service on binding.
         bindRequested = true;
         Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, Radio130593.this, AudioService.class);
         serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
         bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBindRequested) {
         // The flag takes bindService's result, so a failed bind is retried on the next onStart.
         cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio130593.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
         serviceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, serviceFilter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
         }
      }
      // Refreshes the header from a service already bound earlier.
      updatePlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      // A manager-driven list is saved unless the manager is already saving or expanding.
      if (playlistExpandable && !Radio130593_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      // Unbinding when only bindRequested is set covers a bind whose callback has not arrived yet.
      if (serviceBound || bindRequested) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // The time view is left visible, since the blink may have stopped while it was hidden.
      if (blinkTimer != null) {
         blinkTimer.stop();
         if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
      if (cacheBindRequested) {
         unbindService(cacheConnection);
         cacheBindRequested = false;
         cacheBound = false;
         // The cache reference is dropped here because unbinding does not call
         // onServiceDisconnected.
         audioCacheService = null;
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
      // Cached views are cleared so the next lookups find them again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   @Override
   public void onDestroy() {
      // Cancels any running info lookup and drops the service reference before the base class is
      // destroyed.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Exactly one of play and pause is visible; pause only while playing this playlist.
      boolean showPause = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 refreshes its fields; dialog 3 starts the info lookup that matches the pending
      // item.
      if (id == 2) {
         resetTrackInfoStatus();
      } else if (id == 3) {
         // With no pending item, dialog 3 is removed in a posted runnable.
         final AudioItem audioItem = pendingTrack;
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               // Live streams query stream info only when the URI is not lastBadHtml; otherwise
               // the dialog shows at once with unknown info.
               if (isNewHtml(audioItem.uri)) {
                  pendingTrack = audioItem;
                  StreamInfoTask.ResultListener displayInfo = new Radio130593TrackInfoResultListener(this, audioItem);
                  StreamInfoTask streamTask = new StreamInfoTask(displayInfo);
                  metadataTask = streamTask;
                  streamTask.execute(new String[]{audioItem.uri});
                  return;
               }
               showTrackInfo(audioItem, StreamInfo.unknown());
               return;
            }
            // Non-stream items get a callback that opens the details dialog when the lookup
            // finishes.
            pendingTrack = audioItem;
            TrackInfoCallback showDialog = new Radio130593TrackInfoLoadedCallback(this, audioItem);
            // Local asset items are read from the assets folder
            if (audioItem.isAsset()) {
               // Asset items are read from the app assets through a file descriptor.
               AssetInfoTask assetTask = new AssetInfoTask(showDialog);
               metadataTask = assetTask;
               try {
                  String fullAssetFilename = audioItem.uri;
                  // The folder prefixes the URI, for example folder
                  // "Radio130593/radio_playlist_22" and URI "a.mp3" open
                  // "Radio130593/radio_playlist_22/a.mp3"; a null or empty folder leaves the URI
                  // alone.
                  String folder = playlist != null ? playlist.folder : "Radio130593/radio_playlist_22";
                  if (folder != null && !"".equals(folder)) {
                     fullAssetFilename = folder + "/" + fullAssetFilename;
                  }
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetFilename)});
               } catch (IOException e) {
                  // On an unreadable asset the lookup is dropped and the details dialog shows with
                  // unknown info.
                  e.printStackTrace();
                  metadataTask = null;
                  pendingTrack = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                     });
                  }
               }
               return;
            }
            // Any other item is looked up remotely by its URI.
            RemoteInfoTask remoteTask = new RemoteInfoTask(showDialog);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
            return;
         }
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  // Nothing to show, dismiss the dialog
                  removeDialog(3);
               }
            });
         }
      }
   }

   /** Dialog 2 shows the trackInfo fields; onPrepareDialog(2) and the track info pieces call this. */
   void resetTrackInfoStatus() {
         // Fills the dialog only while it is shown and its view exists; each section's heading,
         // line and text are hidden when its field is null or empty.
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               // An empty title falls back to the track_has_no_title string.
               String text = getString(R.string.track_has_no_title);
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  text = trackInfoTitle;
               }
               textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // This section shows the stream statistics text built by showTrackInfo.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll offset is restored in a post so it runs after the new text is laid
                  // out.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      AlertDialog.Builder builder;
      switch (id) {
         // The details view is kept in a field so resetTrackInfoStatus and onSaveInstanceState can
         // reach it; OK or cancel clears showingTrackInfo.
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialogInterface) {
                          showingTrackInfo = false;
                       }
                    });
            dialog = builder.create();
            break;
         }
         case 3:
            // Indeterminate progress shown while the lookup runs; cancelling it stops the task and
            // drops the pending item.
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrack = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public void onClick(View view) {
      // Routes header buttons by view id.
      if (view == null) {
         return;
      }
      int viewId = view.getId();
      // Play installs this playlist in the service and plays the playlist's current index, or 0
      // when there is no playlist.
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Radio130593.this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
               index = playlist.getCurrentIndex();
            }
            playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            startService(playTrackIntent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio130593");
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio130593.this, audioService.getClass());
            startService(pauseIntent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio130593.this, audioService.getClass());
            startService(stopIntent);
         }
      } else if (viewId == R.id.prev) {
         // When another list is playing, previous and next only move this list's selection and
         // redraw it, without starting playback.
         if (isPlayingThisPlaylist()) {
            Intent skipIntent = new Intent(audioService.getPreviousAction(), null, Radio130593.this, audioService.getClass());
            startService(skipIntent);
         } else {
            // Update the playlist without starting playback
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Radio130593.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent skipIntent = new Intent(audioService.getNextAction(), null, Radio130593.this, audioService.getClass());
            startService(skipIntent);
         } else {
            // Update the playlist without starting playback
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Radio130593.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast for the
         // new state.
         Playlist.ShuffleMode currentMode = getPlaylistMode();
         if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (viewId == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
         // OFF.
         Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (mode) {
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
   public void onBackPressed() {
      super.onBackPressed();
   }

   private String getShareText(AudioItem item) {
      // Returns "" for a null item or an item with neither title nor URI; otherwise the text is
      // wrapped in listening_to.
      String text = "";
      if (item != null) {
         String name = item.title;
         if (name != null && name.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String extra = "";
            // Artist, album and year that are present follow the title in parentheses,
            // comma-separated, for example title "Song", artist "Band", album "Live" gives "Song
            // (Band, Live)".
            if (hasArtist || hasAlbum || hasYear) {
               extra = name;
               extra += " (";
               if (hasArtist) {
                  extra += artist;
                  if (hasAlbum) {
                     extra += ", " + album;
                  }
                  if (hasYear) {
                     extra += ", " + year;
                  }
               } else if (hasAlbum) {
                  extra += album;
                  if (hasYear) {
                     extra += ", " + year;
                  }
               } else if (hasYear) {
                  extra += year;
               }
               extra += ")";
               name = extra;
            }
            // Remote items append their URI after a space.
            if (item.isRemote()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += item.uri;
            }
            text = name;
         } else {
            // Untitled items fall back to their URI alone.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }

         }
      }
      text = text.length() == 0 ? "" : getString(R.string.listening_to, text);
      return text;
   }
}
