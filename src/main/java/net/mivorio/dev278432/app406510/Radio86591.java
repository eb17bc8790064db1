/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached files for single
 * tracks. When the track types need it, the playlist comes from a playlist-manager service that
 * loads, expands and saves a JSON file and answers through local broadcasts; otherwise the
 * playlist is built at once from resource arrays. onStart binds both services and registers three
 * local receivers, and onStop undoes all of them and saves an expandable playlist, so any code
 * that touches audioService must allow it to be null. Service broadcasts update the title, elapsed
 * time and play/pause buttons, but only while the service holds a playlist that matches this
 * activity's. Context-menu actions set ringtones after write-settings and storage permission
 * steps, share a description, fetch track info into dialogs and manage cached downloads; shuffle
 * and repeat modes are kept in shared preferences.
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
 * Activity that lists the radio playlist and controls playback through the audio service.
 */
public class Radio86591
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Reset from PodcastPreferences each time onStart runs; the service calls in this class pass
   * AudioManager.STREAM_MUSIC directly instead.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text passed to setTrackTitle, kept even while the view is missing so it can be restored.
   * It is saved across recreation, and the Stopped and now-playing handlers compare it with the
   * no_track string to decide whether to blank the title.
   */
  private String statusText;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private int toolbarTextColor = -536870913;
  private int toolbarSwatchColor = -536870913;
  /**
   * Swatch colour delivered by onToolbarSwatchReady and painted behind the music controls.
   */
  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Set when the binding connects and cleared in onDestroy. Clicks, menus and broadcasts can
   * arrive before the binding connects, so each use checks it for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * cacheServiceBindRequested holds the return value of bindService, and onStop unbinds only when
   * it is true. A failed bind therefore is retried on the next onStart.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  /**
   * Marks a bindService call still waiting to connect, so onStart does not bind twice and onStop
   * still unbinds a binding that has not connected yet.
   */
  private boolean serviceBinding = false;
  /**
   * Flipped by progressBlinker on each tick, so the elapsed-time view alternates between visible
   * and invisible while playback is paused.
   */
  private boolean trackInfoBlink = false;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * True only on a fresh launch that did not come from the notification. The first time both the
   * playlist and the service are ready, track 0 starts if the service is free, and then the flag
   * is cleared.
   */
  private boolean initialAutoPlay;
  /**
   * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
   * expands the refresh item. The flag is saved in instance state so this carries over rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes priority
   * over initialAutoPlay and goes back to -1 once it has been used.
   */
  private int autoPlayTrack = -1;
  private MenuItem refreshMenuItem;
  /**
   * Decides whether the refresh item stays in the options menu. onCreate sets it only for an
   * expandable playlist.
   */
  private boolean needRefreshAction;
  /**
   * These flags decide which context-menu entries are added and whether a selected entry acts;
   * share is allowed by default, the three sound types are not.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private Playlist playlist;
  /**
   * One Toast is reused by showToast, so quick shuffle or repeat changes replace the shown text
   * instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Whether the playlist's track types need the playlist manager. It chooses between the
   * load/expand/save path and the direct resource build in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it from
   * track-info callbacks run on the UI thread and may touch dialogs and views.
   */
  private final Handler handler = new Handler();

  /**
   * The trackInfo fields hold the text shown in the track info dialog (id 2). onSaveInstanceState
   * saves them and onCreate restores them, so the dialog can be refilled after recreation.
   * trackInfoScrollY is the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched behind the progress dialog (id 3); non-null means a fetch is
   * under way. It is saved as a Parcelable so a recreated activity treats the info as still
   * requested.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * While permission dialogs or the system write-settings screen are open, these hold the menu
   * group code (1 ringtone, 2 notification, 3 alarm) and the playlist index of the chosen track.
   * Both are -1 when nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  private CacheSession trackInfoDialog;
  private CacheSyncTask cacheSyncTask;
  /**
   * URI of the last stream whose info page gave bad HTML; isNewBadHtml uses it to skip another
   * stream fetch for that URI. Being volatile, a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True while the track info dialog is open. OK and cancel clear it, it gates updateArtistInfo,
   * and it is saved in instance state.
   */
  boolean showingTrackInfo;

  private int displayRotation = -1;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog. updateArtistInfo and
   * onSaveInstanceState look up child views in it.
   */
  private View trackInfoView;
  /**
   * Starts at -1. onCreate fills it from AppUtils.getAppNameResId, and it is passed to
   * AppUtils.getAppName when building share fallback text.
   */
  int accentColor = -1;

  /**
   * Bound in onStart, or in playTrack when not yet bound. On connect it syncs playlists and may
   * auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service. The later audioService != null checks cover
      // get() returning null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // If this playlist was left paused, the time display starts blinking again right away.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) progressBlinker.start();
      }
      // Reconciles the two playlists. If the service already has a non-empty playlist matching
      // ours, this activity adopts the service's instance, so both share one current index and
      // state. If the service has none or an empty one, it gets ours. A different non-empty
      // service playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
        }
        // && binds tighter than ||, so play is allowed when the service is stopped, or paused on
        // another playlist. For example, paused on this playlist gives false, so the user's paused
        // track is not restarted. A playing service also gives false.
        boolean mayPlay = audioService.isStopped()
            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
        // An explicit auto-play track wins. Both flags are cleared and the method returns, so
        // track 0 is not started as well.
        if (autoPlayTrack >= 0) {
          if (mayPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          initialAutoPlay = false;
          return;
        }
        // Only a fresh launch that did not come from the notification gets here with the flag set.
        if (initialAutoPlay) {
          if (mayPlay) {
            playTrack(0);
          }
          initialAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Selects "audio_cache.dat" in the cache service before asking it to load
      // "Radio86591_cache.dat" when that file is available.
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.loadFileIfAvailable("Radio86591_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The cache session reference goes with the connection, so it is not used after the service
      // is gone.
      trackInfoDialog = null;
    }
  };

  /**
   * Started when playback is paused, and stopped, with the time view forced visible, on Preparing,
   * Stopped and Playing and in onDestroy.
   */
  private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        // The view is shown when the flag is true and hidden when it is false, then the flag is
        // flipped. Consecutive ticks therefore alternate.
        timeCurrentView.setVisibility(trackInfoBlink ? View.VISIBLE : View.INVISIBLE);
        trackInfoBlink = !trackInfoBlink;
      }
    }
  });

  // Updates the position display once a second while playing
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position, so the text shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Reschedules itself only while the service reports playing, so the loop ends by itself
          // on pause or stop. updatePlaybackUi starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          // Without a seek bar, the loop is posted on the time view instead.
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onItemClick(int index) {
    // A negative index means the row has no adapter position, so the click is ignored.
    if (index < 0) return;

    playTrack(index);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio86591");
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int index) {
    // Each entry's group id encodes the action (1 ringtone, 2 notification sound, 3 alarm, 4
    // share, 6 track info) and its item id carries the track index. onContextItemSelected reads
    // both back.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the playlist returns an item for the index.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only when the device reports telephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86591_activity_title);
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
    // Class names from the activity_000_classes resource array, returned to the base activity.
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

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request code 50 is the system write-settings screen opened by
      // requestWriteSettingsPermission. If the permission is now held and a request is pending,
      // the storage-permission step continues with the saved group code and index; otherwise the
      // pending request is dropped.
      case 50: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
            requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service is first given this playlist, so PLAY starts in this list at its current
        // index, or at 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioManager.STREAM_MUSIC;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
        startService(serviceIntent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio86591");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // When the service holds this playlist, the service moves to the previous track. Otherwise
      // only the local current index moves and the list is redrawn, and nothing is played.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      // Same split as previous: the service advances a playlist it holds, or else only the local
      // index advances with MANUAL mode.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between the two modes; any mode other than SEQUENTIAL switches to SEQUENTIAL.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or null mode counts as OFF, so
      // the first tap gives ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    // The item id is the track index set by onCreateContextMenu. -1 means the item does not come
    // from this menu, so the base class handles it.
    int index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      // For the three sound types, write-settings permission is checked first (from API 23) and
      // then storage permission. Both paths record the group code and index as pending.
      case 1: // Ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, index);
          }
          else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2: // Notification sound
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, index);
          }
          else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3: // Alarm sound
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, index);
          }
          else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      // The share text comes from describeItem; when that is empty, the app name wrapped in
      // listening_to is used instead.
      case 4: // Share
        if (shareAllowed) {
          String title;
          if (playlist != null) {
            AudioItem transientItem = playlist.getItem(index);
            if (transientItem != null) {
              title = describeItem(transientItem);
              if (title.length() == 0) {
                // Fall back to the app name
                title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else {
              intent = null;
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            intent = null;
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) startActivity(intent);
        }
        break;
      // The item is stored and the progress dialog (id 3) is shown; onPrepareDialog starts the
      // fetch for it.
      case 6: // Track info
        if (playlist != null) {
          AudioItem transientItem = playlist.getItem(index);
          if (transientItem != null) {
            pendingTrackInfoItem = transientItem;
            showDialog(3);
          }
        }
        break;
      // Groups 11 to 19 act on one track's cache entry or playback, chosen by the same
      // index-in-item-id rule.
      case 11:
        if (playlist != null) {
          AudioItem transientItem = playlist.getItem(index);
          // Only downloadable items that are not live streams can be downloaded.
          if (transientItem != null && transientItem.isDownloadable() && !transientItem.type.isLiveStream()) {
            int requestId = RequestCodes.next();
            // Playback starts when the download completes
            Playlist tempPlaylist = playlist;
            String title = transientItem.title;
            // The PLAY intent gives the service all it needs to start without this activity: the
            // track index, playlist id, manager action prefix, title and a PendingIntent that
            // reloads "Radio86591_playlist.json" through the playlist manager.
            intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            if (tempPlaylist != null) {
              intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", tempPlaylist.id);
            }
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio86591_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
            Intent loadIntent = Radio86591_PlaylistManager.createLoadIntent(this, "Radio86591_playlist.json");
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            // Wrapped as a PendingIntent and handed to the cache service, which fires it after the
            // download.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
            if (pendingIntent != null) {
              // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
              // same URI, autoplay flag and PendingIntent starts the service.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(transientItem.uri, false, true, pendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", transientItem.uri);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio86591");
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download with no autoplay. It is limited to downloadable, non-live items and uses
      // the same bound-or-intent split.
      case 12:
        if (playlist != null) {
          AudioItem transientItem = playlist.getItem(index);
          if (transientItem != null && transientItem.isDownloadable() && !transientItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadDefault(transientItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", transientItem.uri);
              downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        // Cancelling works only through a bound cache service; with none bound, nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem transientItem = playlist.getItem(index);
          if (transientItem != null) {
            audioCacheService.cancelDownload(transientItem.uri);
          }
        }
        break;
      case 14:
      // Both groups play the chosen track, as a row tap does.
      case 15:
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio86591");
        break;
      // Pause and stop act only when the service holds this playlist and the track is its current one.
      case 16:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;
      // Resets a track. If it is the service's current track in this playlist, playback is stopped
      // first. With a bound cache service, its saved progress is set to 0, and the list redraws so
      // the row shows the reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean updateRow = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            }
            updateRow = true;
          }
          else if (audioCacheService != null) {
            // Clear track progress
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
            updateRow = true;
          }
          if (updateRow) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the track's cached file, directly or through a DELETE intent when the cache
      // service is not bound.
      case 19:
        if (playlist != null) {
          AudioItem transientItem = playlist.getItem(index);
          if (transientItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(transientItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", transientItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group returns true, even when its checks led to no action.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio86591_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Replaces the stub with the radio_controls layout.
      stub.setLayoutResource(R.layout.radio_controls);
      // With the inflated id left as NO_ID, the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up only after inflation, so ids from radio_controls resolve.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled once; a recreated activity computes it again because the field starts at -1.
    if (accentColor == -1) accentColor = AppUtils.getAppNameResId(this);

    boolean trackInfoRequested;
    boolean fromNotification = false;
    // Restores the track info state, the status title and the refresh flags saved by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRequested;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was running, which counts as track info being
      // requested.
      if (pendingTrackInfoItem != null) trackInfoRequested = true;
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
    else {
      trackInfoRequested = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The auto-play extra is read only on first creation, so rotation does not replay the track.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // For example, a launch from the notification, or any recreation, leaves this false, so
    // nothing starts by itself.
    initialAutoPlay = savedInstanceState == null && !fromNotification;
    // If the manager is not already loading, the playlist comes from one of two paths. An
    // expandable list is loaded by the manager and arrives through the PLAYLIST_LOADED broadcast.
    // Otherwise it is built here from the resource arrays and shown at once.
    if (!Radio86591_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio86591_track_types, R.array.Radio86591_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Traced: with no info dialog shown or requested, the load gets 24*60*60*1000 = 86,400,000
        // ms. After recreation with the dialog up or a fetch pending, it gets 0.
        long maxAge = (!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
        startPlaylistLoad(maxAge);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio86591/radio_playlist_34";
        expander = expander.addTracks(this, R.array.Radio86591_track_files, R.array.Radio86591_track_titles, R.array.Radio86591_track_descriptions, R.array.Radio86591_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The playlist id is the activity's class name, and expandPlaylist builds with the same
        // id.
        expander.id = this.getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // A load is already running, so only the flags are set. The running load's broadcast
      // delivers the playlist, and the progress shows if the manager is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio86591_track_types, R.array.Radio86591_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio86591_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColor to read the text colour from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Id 2 is the track info dialog and id 3 is the progress dialog shown while info is fetched;
    // other ids go to the base class.
    switch (id) {
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK or cancel stops the dialog state from being saved and
                // refilled.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3: // Get track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait cancels the task and clears the pending item. removeDialog drops
            // the cached dialog, so the next showDialog(3) builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set. Its reference lets
    // showRefreshProgress expand it, and a progress request made before the menu existed is
    // applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefreshProgress();
    }
    else {
      // With no refresh action, the field is nulled so showRefreshProgress only records a pending
      // request.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels a running fetch and stops the blinker before the activity goes away, so neither acts
    // on this instance afterwards.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (progressBlinker != null) progressBlinker.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        // The go-to-current-track item only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        handled = true;
        // The scroll position is saved before the list is rebuilt by expanding.
        saveListState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio86591");
        break;
      case R.id.share:
        handled = true;
        // The service's now-playing text is preferred, skipped when it equals the no_track string,
        // and a remote item's URI is appended after a space. Without a service track, the
        // playlist's current item goes through describeItem. When both are empty, the app name is
        // used.
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, currentTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (title.length() > 0) title += " ";
            title += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          title = describeItem(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          // Fall back to the app name
          title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.shuffle_mode_off:
        // The shuffle cases leave handled false, so the base class also sees these items.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists.
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }


  @Override
  public void onPause() {
    super.onPause();
    // Saves the first fully visible row and the playlist's playback state and current index.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for dialog 2.
   */
  void updateArtistInfo() {
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its field is non-empty; otherwise all three are hidden. An empty
        // title falls back to the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved scroll offset is restored only when a description is shown, since the
              // scroll view wraps that text.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling must happen after dialog is visible
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: // Track info
        updateArtistInfo();
        break;
      case 3: // Get track info
        // Chooses a fetch by item type. A live stream uses StreamInfoTask unless its URI is the
        // last one that gave bad HTML, in which case unknown info is shown at once. An asset uses
        // AssetInfoTask on its file descriptor, and anything else uses RemoteInfoTask on the URI.
        // Results come back through the callbacks.
        final AudioItem trackInfoItem = pendingTrackInfoItem;
        if (trackInfoItem != null) {
          if (trackInfoItem.type.isLiveStream()) {
            if (isNewBadHtml(trackInfoItem.uri)) {
              pendingTrackInfoItem = trackInfoItem;
              ArtistInfoCallback callback = new ArtistInfoCallback(this, trackInfoItem);
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              //noinspection unchecked
              streamInfoTask.execute(trackInfoItem.uri);
            }
            else {
              StreamInfo info = StreamInfo.unknown();
              showTrackInfo(trackInfoItem, info);
            }
          }
          else {
            pendingTrackInfoItem = trackInfoItem;
            InfoLoadedCallback callback = new InfoLoadedCallback(this, trackInfoItem);
            if (trackInfoItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;
              try {
                String assetName = trackInfoItem.uri;
                // The asset path is the folder plus "/" plus the item URI, for example
                // "Radio86591/radio_playlist_34/" + uri when there is no playlist. An empty or
                // null folder leaves the URI alone.
                String folder = playlist != null ? playlist.folder : "Radio86591/radio_playlist_34";
                if (folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + assetName;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                assetInfoTask.execute(assetFileDescriptor);
              }
              catch (IOException e) {
                // When the asset cannot be opened, the fetch state is cleared and
                // ClearInfoRunnable is posted, so it runs after onPrepareDialog returns.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) handler.post(new ClearInfoRunnable(this, trackInfoItem));
              }
            }
            else {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(trackInfoItem.uri);
            }
          }
        }
        else {
          // With no pending item, for example after the dialog is restored without one, an error
          // runnable is posted.
          if (handler != null) handler.post(new Radio86591TrackInfoErrorRunnable(this));
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Request codes 1 to 3 are the group codes that requestStoragePermission passes as the
      // request code. They map to the ringtone, notification and alarm types.
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared after every result, whether granted, denied or cancelled.
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }


  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is checked again. EXPANDED status expands once more, SAVED
    // reloads with a 24-hour maximum age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio86591_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(24 * 60 * 60 * 1000L);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live view only while the dialog shows. Otherwise the key
    // is left out and onCreate restores 0.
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds unless already bound or waiting. The START intent names the music stream.
    if (!serviceBound && serviceBinding == false) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound once per start/stop cycle; onStop clears the request flag.
    if (!cacheServiceBindRequested) {
      cacheServiceBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
        this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null. onStop unregisters and nulls them, so each start
    // registers fresh ones.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the controls up to date with whatever the service already reports.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving.
    if (playlistExpandable && !Radio86591_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even a binding that has not connected, and resets both flags so onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBindRequested) {
      unbindService(cacheServiceConnection);
      cacheServiceBindRequested = false;
      cacheServiceBound = false;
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
    // The cached views are dropped so they are looked up again. A null trackTitleView also makes
    // updatePlaybackUi fetch the now-playing text afresh.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch, so the controls keep their background, but the text colour is still
    // applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, with the URI appended for
   * streams. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Without a
   * title only the URI is used. A non-empty result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String info = "";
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
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) title += ", " + album;
            if (hasYear) title += ", " + year;
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) title += ", " + year;
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        // For a remote item the URI is appended after a space, for example "Song (A, 1999) " plus
        // the URI.
        if (item.isRemote()) {
          if (title.length() > 0) title += " ";
          title = title + item.uri;
        }
        info = title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          info = item.uri;
        }
      }
    }
    // An empty result stays "" rather than an empty listening_to string, so callers can fall back
    // to the app name.
    return info.length() > 0 ? getString(R.string.listening_to, info) : "";
  }

  /**
   * Records the group code and index as pending. Without the permission, the user sees a rationale
   * dialog or the system request, with the group code as the request code, and
   * onRequestPermissionsResult finishes the job. With it, the sound is set now and the pending
   * values are cleared.
   */
  private void requestStoragePermission(final int ringtoneType, final int index) {
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    pendingPermissionRequest = ringtoneType;
    pendingRingtoneType = index;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // Explain why the permission is needed before asking again
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  // The field is read when OK is tapped, so it carries the group code recorded
                  // above.
                  ActivityCompat.requestPermissions(Radio86591.this, new String[]{permission}, pendingPermissionRequest);
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingRingtoneType = -1;
            }
          });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
      }
    } else {
      switch (ringtoneType) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
   * PlaylistManagerReceiver expand the playlist.
   */
  private void startPlaylistLoad(final long maxAge) {
    Intent manageIntent = new Intent("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.LOAD", null, this, Radio86591_PlaylistManager.class);
    manageIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86591_playlist.json");
    manageIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(manageIntent);
  }

  private void showConfirmDialog(
    String message,
    Dialog.OnClickListener l,
    DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by which.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, l)
      .setNegativeButton(android.R.string.cancel, l)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
  void stopShoutcastInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** New track info is shown from the top, as showTrackInfo does. */
  void startShoutcastInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
   * trackInfo fields and opens the track info dialog scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String streamInfoText = "";
          String describedTrack = item.title;
          // With unknown info, only the item title and description are shown, and the artist,
          // album and year sections are hidden.
          if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String n = System.getProperty("line.separator");
            // For example, station "Jazz" with song title "Blue" gives "Jazz", two line
            // separators, then "Blue"; an empty song title leaves just "Jazz".
            describedTrack = streamInfo.getSongTitle().length() > 0 ? item.title + n + n + streamInfo.getSongTitle() : item.title;
            streamInfoText =
              getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n +
              getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + n +
              getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + n +
              getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + n +
              getString(R.string.metadata_bitrate, streamInfo.bitrate);
          }
          trackInfoTitle = describedTrack;
          trackInfoShoutcast = streamInfoText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // True if the uri differs from the last one that returned bad HTML
  private boolean isNewBadHtml(String uri) {
    // A null URI is never "new", so no stream fetch starts for it.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private void updatePlayButtons(boolean play) {
    // Pause shows only when play is true and the service holds this playlist; play shows in every
    // other case, so exactly one of the two is visible.
    boolean show = play && isPlayingThisPlaylist();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the mode on the local playlist and on the service's, which may be the same object, then
   * stores the mode name. A null or empty reason, as from the options menu, shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String reason) {
    if (playlist != null) playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (reason != null && reason.length() > 0) showToast(reason);
  }

  /**
   * Same pattern as setPlaylistMode, but the service gets the mode through its setter and the name
   * goes under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String reason) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (reason != null && reason.length() > 0) showToast(reason);
  }

  // Moves the service onto the given playlist, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Callers set playlist to newPlaylist first, so this compares the service's list with the
        // new one. A service on a different list is left alone. A matching list keeps its current
        // track.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is kept while it still points at the service's current item.
          // Otherwise the current item is looked up in the new list by item, then by URI. For
          // example, an item at index 4 of the old list and index 2 of the new one sets index 2.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the service's playback state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True whenever the service holds a matching playlist, whether it is playing, paused or
    // stopped.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings permission, so it counts as granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean hasExternalStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * OK opens the system write-settings page for this package with request code 50, and
   * onActivityResult continues from there. Cancel or dismiss clears the pending request.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
    pendingPermissionRequest = ringtoneType;
    pendingRingtoneType = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new Dialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
              startActivityForResult(intent, 50);
              break;
            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and then reused.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyToolbarColor(int toolbarTextColor) {
    // -1 means the text colour is read from the toolbar theme. If the theme attribute does not
    // resolve, the field keeps its earlier value.
    if (toolbarTextColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
        toolbarTextColor = ThemeUtils.getTextColor(themedContext);
        this.toolbarTextColor = toolbarTextColor;
      }
    }
    else {
      this.toolbarTextColor = toolbarTextColor;
    }
    // The swatch colour defaults to the text colour and is replaced by the theme's accent colour
    // when the theme resolves.
    this.toolbarSwatchColor = this.toolbarTextColor;
    int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
      this.toolbarSwatchColor = ThemeUtils.getAccentColor(themedContext, this.toolbarTextColor);
    }
    ImageView imageView;
    // Play, pause and stop icons are tinted, and the title and time texts are coloured, with the
    // text colour.
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView statusTextView = (TextView) findViewById(R.id.track_title);
    if (statusTextView != null) {
      statusTextView.setTextColor(this.toolbarTextColor);
    }
    TextView timeTextView = (TextView) findViewById(R.id.time_current);
    if (timeTextView != null) {
      timeTextView.setTextColor(this.toolbarTextColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRingtone(int index, int ringtoneType) {
    // Checks in order: external storage, a playlist, a valid index, not a live stream, and
    // telephony for the ringtone type. Each failure shows a toast. Otherwise SetRingtoneService
    // gets the item, the playlist folder and the type.
    if (hasExternalStorage()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(text);
  }

  private void setTrackTitle(String text) {
    // The text is stored even when the view is missing, so onSaveInstanceState keeps it.
    statusText = text;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  private void playTrack(int index) {
    // The local index always moves. Playback starts only when the adapter returns an item and the
    // service exists.
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Nulling the view makes updatePlaybackUi reload the title from the service's now-playing
      // text.
      trackTitleView = null;
      // When not yet bound, the play intent is also used to bind, and the UI updates when the
      // connection arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  private String getRingtoneTypeName(int willOrActual) {
    int messageResId;
    switch (willOrActual) {
      case RingtoneManager.TYPE_RINGTONE:
        messageResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        messageResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        messageResId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types have names; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + willOrActual);
    }
    return getString(messageResId);
  }

  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86591_PlaylistManager.class);
    // A playlist shell with the same folder, id and modes as in onCreate, but built without
    // addTracks, is handed to the manager. The EXPAND intent then carries the resource array ids.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio86591/radio_playlist_34";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio86591_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86591_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86591_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86591_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86591_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86591_playlist.json");
    // The manager saves after expanding, so the receiver's EXPANDED branch does not save again.
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    showRefreshProgress();
  }

  private void refreshList() {
    if (recyclerView == null) return;
    // The adapter is created on the first call and later only gets the new playlist, so scroll and
    // listeners are kept.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86591));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    // Auto-play runs only when both the playlist and the service exist, so whichever of playlist
    // load or service bind finishes second starts it, with the same free-service rule as
    // onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Returns before clearing the flag, so a later call with the service ready can still
        // auto-play.
        if (!initialAutoPlay) return;
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      initialAutoPlay = false;
    }
  }

  private SharedPreferences getPrefs() {
    // Modes live in this named preference file, while the list position uses the activity's own
    // getPreferences.
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    // A stored name must be a ShuffleMode constant, or valueOf throws IllegalArgumentException.
    // Without one, the mode comes from the playlist, then the service, then SEQUENTIAL.
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // Defaults to OFF when nothing is stored.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to the first row when no position was saved.
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, which is stored as 0.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void showRefreshProgress() {
    // Expands the refresh item's action view when the menu exists, or else records the request for
    // onCreateOptionsMenu.
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      // Menu not created yet; start once it is
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Also drops any pending request, so a menu created later does not show progress.
    startProgressWhenReady = false;
  }

  private void updatePlaybackUi() {
    // Acts only when the service holds this playlist. The title is set only when the view
    // reference is null, which happens after onStop or playTrack.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Removing the runnable first keeps a single one-second loop running.
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.SAVE", null, this, Radio86591_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86591_playlist.json");
    // The playlist is handed over statically before SAVE starts. The PLAYLIST_SAVED reply is
    // ignored by the receiver.
    Radio86591_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Runs off the UI thread to bring each tracked cache entry in line with the files on disk and
   * with the service's playback, then redraws the list if anything changed.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * The activity whose playlist and bound services the task reads.
     */
    Radio86591 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean wifi = NetworkState.isWifi();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is used in place of its
          // current item when comparing.
          AudioItem serviceCurrentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean thisServiceItem = item.isSameAs(serviceCurrentItem);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A pinned item loses its pin unless its cached file exists.
                if (cacheItem.cached) {
                  if (!(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // On Wi-Fi, queued downloadable non-live items start downloading.
                if (wifi && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadDefault(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !thisServiceItem)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the live service
              // state.
              if (samePlaylist && thisServiceItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Audio service not bound yet: only check the cached files
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
                    activity.audioCacheService.setItemFlag(uri, false);
                  }
                  else continue;
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else continue;
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when the task was not cancelled and at least one entry changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service holds another playlist.
      if (!isPlayingThisPlaylist()) return;
      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        // The state string must name a PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing resets the seek bar and time, shows pause and stops blinking.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            // The seek bar is looked up on demand because onStop nulls it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayButtons(false);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // A stopped title is blanked, except when it shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Pausing shows the play button and starts the blinking time.
            updatePlayButtons(false);
            if (progressBlinker != null) progressBlinker.start();
            break;
          default:
            break;
        }
        // Rows redraw after every state change so their play indicators match.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped, any other title is blanked unless the title
        // already shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }


  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only move the service to the loaded playlist if it was using this one
        boolean restartCurrentTrack = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          restartCurrentTrack = false;
        }
        // A loaded playlist always starts with the stored repeat and shuffle modes, whatever
        // the file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist audioPlaylist = Radio86591_PlaylistManager.getCurrentPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The loaded list is synced to the service, shown and saved back so the stored modes
          // persist.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (restartCurrentTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) progressBlinker.start();
          }
        }
      }
      else if ("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without saving, since the expand request already asked the
        // manager to save.
        boolean restartCurrentTrack = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          restartCurrentTrack = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist audioPlaylist = Radio86591_PlaylistManager.getCurrentPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (restartCurrentTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        // The refresh progress ends whether or not a playlist came back.
        hideRefreshProgress();
      }
      else if (!"net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Of the error statuses, only ERROR_EXPANDING changes anything, by hiding the refresh
        // progress.
        String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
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
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

}
