/*
 * Shows a fixed radio station playlist, plays it through a bound audio service and mirrors the
 * service's playback state in a control bar and a list. The playlist is built from resource arrays
 * directly, or, when those arrays are expandable, requested from a playlist manager service that
 * loads a saved JSON copy or rebuilds it and answers with local broadcasts. onStart binds the
 * audio and cache services and registers the receivers, and onStop undoes all of it, so every
 * service call has to tolerate a null service. Context menu actions share a station, play it or
 * set it as a ringtone after the permission checks. A track info dialog is filled by background
 * fetch tasks.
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
 * The activity is its own click listener for the control buttons and the adapter's row click and
 * context menu listener. Its state is split between the activity's playlist and the playlist held
 * by the audio service, and most methods first check whether the two match.
 */
public class Shoutcastradio_1583968907_54018f24f8 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * The REQUEST_SET_* values serve three roles: the pendingRequestType marker, the runtime
   * permission request code, and the case label in onRequestPermissionsResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * This is the request code for the system write-settings screen, and it is checked in
   * onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * These are managed dialog ids used with showDialog. onCreateDialog builds each dialog once, and
   * onPrepareDialog runs on every show.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  /**
   * This value is written to audioService.playerType and sent as the PLAYER_TYPE extra whenever
   * this activity hands a playlist to the service or starts playback.
   */
  private static final int RADIO_PLAYER_TYPE = 3;

  // Context menu groups
  private static final int GROUP_RINGTONE = 1;
  /**
   * A context menu item carries its action as the group id and the list position as the item id.
   * onContextItemSelected reads them back in that order.
   */
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE_AND_PLAY = 11;
  private static final int GROUP_CACHE = 12;
  private static final int GROUP_CANCEL_CACHE = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_PLAY_SELECTED = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET_POSITION = 18;
  private static final int GROUP_DELETE_CACHE = 19;

  /**
   * A value of -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId, and the
   * share actions then pass it to AppUtils.getAppName for the fallback text.
   */
  int defaultAppIcon = -1;
  private boolean audioCacheBound;
  /**
   * This holds the return value of bindService, so a failed bind is retried on the next onStart
   * and is not unbound in onStop.
   */
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * On connect, the service is taken from the binder's serviceRef. The service switches to the
   * shared cache file and then loads this activity's own cache file if it exists, and that order
   * is kept.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.loadFileIfAvailable("Shoutcastradio_1583968907_54018f24f8_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      // Only the bound flag and cacheHelper are reset here. onStop clears audioCacheService
      // itself.
      cacheHelper = null;
    }
  };
  private static boolean firstLaunch = true;
  private CacheSession cacheHelper;
  /**
   * This is static, so every instance of the activity shares one checker, which isParentReachable
   * uses.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * This is the activity's playlist. When the audio service already holds a matching playlist, the
   * service's instance replaces it, so both sides share one current index and playback state.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioService audioService;
  /**
   * This is true only on a fresh launch that did not come from a notification. Track 0 is then
   * played once, after both the playlist and the service exist, and the flag is cleared.
   */
  private boolean needsInitialPlay;
  /**
   * A value of -1 means no sound request is waiting. These two fields carry a ringtone,
   * notification or alarm request across the permission dialogs and the write-settings screen.
   */
  private int pendingRequestType = -1;
  private int pendingItemIndex = -1;

  /**
   * With storage permission already granted, the sound is applied at once and the pending pair is
   * cleared. Otherwise a rationale dialog is shown or permission is requested directly, and the
   * pending pair stays set until onRequestPermissionsResult uses it.
   */
  private void applySoundWithPermission(int requestType, final int itemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;

    // Check if the Storage permission has been granted
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      // Permission is granted
      switch (requestType) {
        case REQUEST_SET_RINGTONE:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_SET_NOTIFICATION_SOUND:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_SET_ALARM_SOUND:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // The request finished synchronously, so nothing is left for a later callback.
      pendingRequestType = -1;
      pendingItemIndex = -1;
      return;
    }

    // Permission has not been granted and must be requested.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Explain why the permission is needed before asking for it again.
      showConfirmDialog(
        getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestType equals the requestType stored above. Its value comes back as
                // the request code, which picks the sound type in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                  Shoutcastradio_1583968907_54018f24f8.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestType);
                break;

              // Cancel, and any button other than OK, drops the request so a later grant cannot
              // apply a stale item.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        });
    } else {
      // The request code is the sound type, for example REQUEST_SET_ALARM_SOUND (3). When granted,
      // that leads to setItemAsSound(pendingItemIndex, TYPE_ALARM).
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestType);
    }
  }

  /**
   * Connecting to the audio service reconciles the two playlists and then runs any autoplay that
   * was waiting for the service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      // The UI is refreshed first, so the title, time and buttons reflect a track the service may
      // already be playing.
      updateNowPlayingUi();

      // A paused track of this playlist shows a blinking time. The blinking is started here
      // because no state broadcast arrives for a pause that happened earlier.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a non-empty playlist that matches this one, the service's instance
        // is adopted so its current index and state show in the list. A non-matching service
        // playlist is left alone. An empty or missing one receives this activity's playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = RADIO_PLAYER_TYPE;
          audioService.setAutoPlay(false);
        }

        // Autoplay may start a track only when the service is stopped, or when it is paused on a
        // different playlist. Example: paused on this same station list gives false, so a paused
        // track is not restarted.
        boolean mayPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // An explicit autoplay index from the launch intent wins over the initial play of track 0.
        // Both are consumed here, so each fires at most once.
        if (autoPlayTrackIndex >= 0) {
          if (mayPlay) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          needsInitialPlay = false;
          return;
        }
        if (needsInitialPlay) {
          if (mayPlay) {
            playTrack(0);
          }
          needsInitialPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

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
   * This handles the playlist manager's results: a loaded or expanded playlist replaces the
   * activity's playlist, and a missing saved copy triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is evaluated before the playlist field is replaced. The service takes the new list
        // only when it holds no playlist or one matching the activity's previous playlist.
        boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        // The repeat and shuffle modes saved in preferences are applied to the loaded playlist, so
        // the user's last choice wins over what the saved file holds.
        final Playlist.RepeatMode repeatMode = resolveRepeatMode();
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        // The manager hands its result over through a static current playlist, not through the
        // broadcast.
        Playlist loadedPlaylist = Shoutcastradio_1583968907_54018f24f8_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistAdapter();
          // The freshly loaded list is written back through the manager, so the saved copy carries
          // the modes applied above.
          savePlaylist();

          if (playAfterLoad) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
          }

          updateNowPlayingUi();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy was loaded, so the playlist is rebuilt from the resource arrays. The
        // answer then arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // This mirrors the loaded case, but without savePlaylist, because expandPlaylist already
        // asked the manager to save after expanding. It also ends the refresh progress.
        boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        final Playlist.RepeatMode repeatMode = resolveRepeatMode();
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

        Playlist loadedPlaylist = Shoutcastradio_1583968907_54018f24f8_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistAdapter();

          if (playAfterLoad) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
          }
        }

        stopRefreshProgress();
      } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name, because valueOf throws
        // IllegalArgumentException for any other text. Only ERROR_EXPANDING is acted on, by
        // stopping the refresh progress.
        String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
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
   * This translates audio service broadcasts into UI updates. Broadcasts are ignored while the
   * service plays a playlist other than this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must hold a PlaybackState name, because valueOf rejects null or unknown
        // text.
        String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A new track is starting, so the title is taken from the service, the pause button
          // shows and the progress restarts from 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is blanked on stop unless it already shows the no_track text, which stays
            // visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;

          default:
            break;
        }
        // Rows draw their own playing, paused or stopped state, so every state change redraws the
        // whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // SEEK_POSITION is passed to the seek bar as is and to TimeFormatter for the text.
          // Without a seek bar, only the time text changes.
          int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }

      if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. Real text arriving while the service
        // is stopped is replaced by "", unless the title already shows no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }

      if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title. A null message leaves the title as it is.
        String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }

  }

  private AudioServiceReceiver audioServiceReceiver;
  private CacheSyncTask cacheSyncTask;

  /**
   * This asks the manager service to load the saved playlist JSON with an age limit. onCreate
   * passes 0 while a track info dialog is shown or pending, and 86400000 ms (24 hours) otherwise.
   * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.LOAD", null, Shoutcastradio_1583968907_54018f24f8.this, Shoutcastradio_1583968907_54018f24f8_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1583968907_54018f24f8_playlist.json");
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Both buttons share one click listener that switches on the button id. Back or a touch outside
   * goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * This is set when refresh progress is requested before the options menu exists.
   * onCreateOptionsMenu then starts the progress once the refresh item is found, and the value
   * survives recreation through the saved state.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * This decides whether the refresh item stays in the options menu. It is true only for an
   * expandable playlist.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean bindRequested;
  private boolean serviceBound;
  /**
   * This is read once from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is
   * cleared after the first attempt in either the service connection or refreshPlaylistAdapter.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * This is true while the track info dialog is up. It is saved in the instance state and makes
   * onCreate load the playlist with an age limit of 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  TrackInfoTask trackInfoTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  int trackInfoScrollY;
  /**
   * This is the item whose info is being fetched. It is saved in the instance state, so the
   * progress dialog's prepare step starts the fetch again after recreation. The fetch result
   * handlers clear it.
   */
  AudioItem pendingTrackInfoItem;
  private Toast toast = null;

  private int controlsColor;
  /**
   * These are replaced by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
   * calls with the swatch's secondary color.
   */
  private int toolbarColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;

  private boolean configRetained;
  /**
   * This mirrors the text last put in the title view. It is saved across recreation and compared
   * with no_track by the broadcast handlers.
   */
  private String statusText;
  /**
   * isNewHtml compares a stream uri with this value. A match shows track info without starting a
   * stream fetch. The value is restored from the saved state.
   */
  volatile String lastBadHtml;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private PlayerType playbackMode = PlayerType.STREAM;
  private TextView trackTitleView;

  /**
   * The Handler is created with the activity on the main thread, so posted runnables touch views
   * on that thread even when a fetch task calls back from elsewhere.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * One Toast is reused and its text replaced, so quick successive messages swap the text instead
   * of queueing. Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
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
   * This stores the pending request and offers to open the system screen that lets this package
   * modify settings. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which
   * then runs applySoundWithPermission.
   */
  private void requestWriteSettingsAndApply(final int requestType, final int itemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
            }
          }

        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings grant, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE turns the
    // ringtone option and the ringtone action off.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The time view is looked up lazily and cached. Calls before the view exists do nothing.
   */
  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * A color of -1 means the text color of the toolbar theme. If that theme attribute resolves to
   * 0, the previous toolbarColor stays, initially 0xDFFFFFFF. The accent starts as the toolbar
   * color and is replaced by the theme's accent when the theme exists.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.toolbarColor = toolbarColor;
      }
    } else {
      this.toolbarColor = toolbarColor;
    }
    toolbarAccentColor = this.toolbarColor;

    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
    }

    // The play, pause and stop icons and both text views are tinted with the same toolbar color.
    // SRC_IN keeps each icon's shape and replaces its color.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The checks run in order and each failure shows a long toast and returns: storage not mounted,
   * no playlist, bad index, live stream, and ringtone without telephony. Only then is
   * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
   */
  private void setItemAsSound(int itemIndex, final int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }

    // Bad indexes are caught here, so a stale pendingItemIndex, for example -1 after a cleared
    // request, ends in the could-not-get-item toast.
    AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
    if (item == null) {
      Toast.makeText(
          this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(
          this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(Shoutcastradio_1583968907_54018f24f8.this, SetRingtoneService.class);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Every title change passes through here, so statusText always matches what the title view
   * shows, even before the view is found.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * The index is set on the playlist before the service receives the playlist, so the service sees
   * the selected track as current. The item comes from the adapter, so nothing plays while no
   * adapter is set or it returns no item.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = RADIO_PLAYER_TYPE;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      // updateNowPlayingUi rewrites the title only while this field is null. Clearing it lets the
      // next update show the new track's title, and setTrackTitle then caches the view again.
      trackTitleView = null;

      // The play intent doubles as the bind intent when the service was not bound yet. The
      // connection callback then refreshes the UI.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * Only the three RingtoneManager types map to labels. Any other value throws
   * IllegalArgumentException, which setItemAsSound would raise while building a toast.
   */
  private String getRingtoneLabel(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
  }

  private static String getAnalyticsEventName() {
    // This returns "radio_event". The callers discard the result and log under fixed names.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The manager's current playlist is replaced by an empty skeleton that carries the folder,
   * source, shuffle mode and id. The EXPAND intent then sends the resource array ids so the
   * manager can fill and save it. The refresh progress starts here and is stopped by
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent loadIntent = new Intent(
      "net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Shoutcastradio_1583968907_54018f24f8_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Shoutcastradio_1583968907_54018f24f8/radio_playlist_136";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = resolveShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Shoutcastradio_1583968907_54018f24f8_PlaylistManager.setCurrentPlaylist(expander.build());
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1583968907_54018f24f8_track_files);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1583968907_54018f24f8_track_titles);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1583968907_54018f24f8_track_descriptions);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1583968907_54018f24f8_track_types);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1583968907_54018f24f8_playlist.json");
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);
    startRefreshProgress();
  }

  /**
   * The adapter is created once and later only given the new playlist, so rows update without
   * replacing the adapter. The saved scroll position is reapplied after every refresh.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_shoutcastradio_1583968907_54018f24f8));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScrollPosition();

    // This repeats the autoplay rule of the service connection. Whichever of the playlist and the
    // service arrives second triggers the play. With neither an index nor an initial play pending,
    // it returns without touching needsInitialPlay.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean bSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (needsInitialPlay) {
        boolean bSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      needsInitialPlay = false;
    }
  }

  /**
   * One preferences file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
   * "REPEAT_MODE".
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins, then the playlist's mode, then the service's, and SEQUENTIAL is the
   * last resort. A stored name that is not a ShuffleMode makes valueOf throw.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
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

  private Playlist.RepeatMode resolveRepeatMode() {
    SharedPreferences prefs = getPlayerPreferences();
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    // Unlike shuffle, repeat ignores the playlist and the service and falls back to OFF, so a
    // loaded playlist always takes the saved or OFF mode.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  /**
   * The mode is set on both the activity's playlist and the service's playlist, which may be
   * distinct objects, and commit writes the preference synchronously before the toast shows.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist audioServicePlaylist = audioService != null
        ? audioService.getPlaylist()
        : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter, while the activity's playlist field is set
   * directly. The mode is then persisted with commit.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPlayerPreferences();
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
   * The scroll position lives in this activity's own preferences (getPreferences), separate from
   * the shared player preferences. It defaults to row 0.
   */
  private void restoreListScrollPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      // The first fully visible row is saved. When no row is fully visible, NO_POSITION becomes 0,
      // so the restore scrolls to the top.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

          if (playlist != null) {
            // The playback state name and current index are stored next to the scroll position
            // under "playerState" and "currentTrack".
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Most UI paths use this test. A service holding an unrelated playlist counts as not playing
   * this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncPlaylistWithService(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // isEqualTo is checked against the field playlist, and both callers assign loadedPlaylist
        // to that field first, so this compares the service's list with the list just loaded. When
        // the service holds an unrelated playlist, the method returns without handing anything
        // over and the service keeps its own list.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(loadedPlaylist)) {
            return;
          }
          // The service's own index is trusted only when it points at the item the service is
          // actually playing. Otherwise the item is searched in the loaded playlist by identity,
          // then by uri. Example: the service plays the station at index 4 but its list says 2, so
          // indexOf on the loaded list finds 4.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
          if (servicePlaylistIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
              audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              servicePlaylistIndex = loadedPlaylist.indexOf(currentAudioItem);
              if (servicePlaylistIndex == -1) {
                servicePlaylistIndex = loadedPlaylist.indexOfUri(currentAudioItem.uri);
              }
            } else {
              servicePlaylistIndex = -1;
            }
          }
          // An index of -1 or an out-of-range index leaves the loaded playlist's own current index
          // unchanged.
          if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
            loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }

        // The playback state is copied so rows of the new list show what the service is doing
        // before any broadcast arrives.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }

      // This also runs when the service held no playlist, so a first load is handed over with no
      // index mapping.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = RADIO_PLAYER_TYPE;
    }
  }

  /**
   * False while the cache service is unbound or for an empty path. Otherwise the result depends on
   * the cached file existing on disk.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  private void startTimeBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * The blinker may have left the time view invisible, so stopping also forces it visible. Nothing
   * happens before the time view has been looked up.
   */
  private void stopTimeBlink() {
    if (titleBlinker != null && timeCurrentView != null) {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The seek bar is looked up lazily like the time view. The text resets to "0:00" even without a
   * seek bar.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * These are the instance state keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The shared base activity sets up the layout in super.onCreate, so every findViewById below
    // depends on that call coming first.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1583968907_54018f24f8_activity_title);

    // The control bar is inflated from a ViewStub into radio_controls. With View.NO_ID the
    // inflated root keeps its own layout id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The list's size never changes the RecyclerView's own dimensions, so setHasFixedSize lets it
    // skip relayout when items change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultAppIcon == -1) {
      defaultAppIcon = AppUtils.getAppNameResId(this);
    }

    boolean needsTrackInfo = false;
    // Saved track info fields are restored so onPrepareDialog can refill the dialogs after
    // recreation. A pending item means a fetch has to be restarted.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        needsTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // The autoplay index is read only on a fresh creation, so a rotation does not replay the
      // launch request. A notification launch sets no initial play.
      if (savedInstanceState == null) {
        autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    needsInitialPlay = savedInstanceState == null && !fromNotification;

    // When the manager is idle, an expandable playlist is loaded from its saved copy, with the age
    // limit 0 during track info and 24 hours otherwise. A plain one is built directly from the
    // resource arrays. When the manager is busy, its result arrives through the receiver
    // registered in onStart.
    if (!Shoutcastradio_1583968907_54018f24f8_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Shoutcastradio_1583968907_54018f24f8_track_types,
          R.array.Shoutcastradio_1583968907_54018f24f8_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistIfStale(showingTrackInfo || needsTrackInfo ? 0L : 86400000L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1583968907_54018f24f8/radio_playlist_136";
        expander = expander.addTracks(
            this,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_files,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_titles,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_descriptions,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    } else {
      // After recreation the saved flags are kept. Only a fresh start recomputes whether the list
      // is expandable.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_types,
            R.array.Shoutcastradio_1583968907_54018f24f8_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Shoutcastradio_1583968907_54018f24f8_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // The volume keys adjust the music stream while this screen is in front, even when nothing
    // plays.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is reread on every start, so a change made elsewhere takes effect
    // on return.
    playbackMode = PodcastPreferences.getPlayerType(Shoutcastradio_1583968907_54018f24f8.this);

    // bindRequested prevents a second bind while the first connection is still pending. onStop
    // clears both flags.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, Shoutcastradio_1583968907_54018f24f8.this, AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBindRequested) {
      // A failed bindService returns false and leaves the flag clear, so onStop does not unbind a
      // connection that was never made.
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1583968907_54018f24f8.this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start and removed in onStop. The null checks keep a
    // repeated call from registering twice.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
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
      final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateNowPlayingUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Nothing changes while the service plays another playlist. For this playlist, the title is
   * refreshed only after trackTitleView was cleared, and a position of -1 shows as "0:00".
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          // Any pending updater is removed before posting again, so only one progress loop runs at
          // a time.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while the service plays this playlist. In every other case,
    // including playing another list, the play button shows.
    boolean showingPauseButton = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position is saved on every pause, so a later refresh or recreation returns to the
    // same row.
    saveListState();

    configRetained = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding,
    // which would write the file anyway.
    if (playlistExpandable && !Shoutcastradio_1583968907_54018f24f8_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind that was requested but never connected, since bindService was
    // called in that case too.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBindRequested) {
      unbindService(audioCacheConnection);
      cacheBindRequested = false;
      audioCacheBound = false;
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

    // The cached title view and seek bar are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the REQUEST_SET_* value passed to requestPermissions. An empty grant
    // array means the request was cancelled, and the sound is not applied.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after every result, granted or not.
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        // Coming back from the write-settings screen, the request continues with the storage
        // permission step only if the setting is now allowed and both pending values are still
        // set.
        if (canWriteSettings()) {
          // Permission was granted
          if (pendingRequestType != -1 && pendingItemIndex != -1) {
            applySoundWithPermission(pendingRequestType, pendingItemIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
        break;

      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is either forced into the toolbar with its icon or removed from the menu.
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
    // The refresh item is kept only for expandable playlists. A progress request that arrived
    // before the menu existed is replayed now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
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
    boolean changed = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changed = true;
        break;

      // The scroll position is saved before expanding, so refreshPlaylistAdapter returns to the
      // same row when PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1583968907_54018f24f8");

        changed = true;
        break;

      case R.id.share:
        String nowPlayingText = "";
        // The share text prefers the service's now-playing title and the uri of a remote item.
        // Without a service track, it is built from the playlist's current item, and an empty
        // result falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String sharedTitle = audioService.getNowPlayingText();
          if (sharedTitle != null && sharedTitle.length() > 0 && !sharedTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, sharedTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem nowPlayingItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(nowPlayingItem);
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAppIcon));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        changed = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(stopIntent);
        }
        changed = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // The repeat choices do nothing without a playlist and then fall through to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          changed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          changed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          changed = true;
        }
        break;

      default:
        break;
    }

    return changed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return. An EXPANDED manager status expands again,
    // and SAVED reloads the saved copy when it is older than 24 hours.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Shoutcastradio_1583968907_54018f24f8_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1583968907_54018f24f8_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The play button hands this playlist to the service and starts its current index, or 0 without
   * a playlist. Pause and stop only send the service's actions.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          Intent intent;

          audioService.setPlaylist(playlist);
          audioService.playerType = RADIO_PLAYER_TYPE;

          intent = new Intent(audioService.getPlayAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Shoutcastradio_1583968907_54018f24f8");
        }
        return;
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(intent);
        }
        return;
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(stopIntent);
        }
        return;
      } else if (id == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service. Otherwise only
        // the local playlist cursor moves and the list redraws, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the resolved mode, so a saved preference decides the next state even
        // when the playlist holds another one.
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        return;
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
        // or mode counts as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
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
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1) from a row being removed, is
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1583968907_54018f24f8");
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int position) {
    // Every item gets the position as its item id. The track info entry appears only when the item
    // exists, and the ringtone entry also needs telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        contextMenu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // An item id of -1 did not come from this activity's positional entries, so it goes to the
    // base class.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      case GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // Only the pending item is set here. onPrepareDialog for the progress dialog starts
            // the matching fetch task.
            pendingTrackInfoItem = item;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;

      case GROUP_RINGTONE:
        if (ringtoneAllowed) {
          // The write-settings check comes before the storage permission, and the write-settings
          // path later resumes through onActivityResult.
          if (canWriteSettings()) {
            applySoundWithPermission(REQUEST_SET_RINGTONE, position);
          } else {
            requestWriteSettingsAndApply(REQUEST_SET_RINGTONE, position);
          }
        }
        break;

      case GROUP_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            applySoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettingsAndApply(REQUEST_SET_NOTIFICATION_SOUND, position);
          }
        }
        break;

      case GROUP_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            applySoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
          } else {
            requestWriteSettingsAndApply(REQUEST_SET_ALARM_SOUND, position);
          }
        }
        break;

      case GROUP_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String nowPlayingText = buildNowPlayingText(item);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAppIcon));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case GROUP_CACHE_AND_PLAY:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // This request code is kept for the autoplay PendingIntent below, separate from the
            // reload intent's code.
            int requestId = RequestCodes.next();
            final Playlist currentPlaylist = this.playlist;
            String itemTitle = item.title;

            // After the download, this intent tells AudioService to play the position. The
            // playlist id, the manager prefix and the reload intent let the service rebuild the
            // playlist, even if this activity is gone by then.
            Intent onDownloadIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                null, Shoutcastradio_1583968907_54018f24f8.this, AudioService.class);
            onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            if (currentPlaylist != null) {
              onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1583968907_54018f24f8_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", itemTitle);
            }

            Intent tempIntent = Shoutcastradio_1583968907_54018f24f8_PlaylistManager.loadIntent(this, "Shoutcastradio_1583968907_54018f24f8_playlist.json");
            // Each PendingIntent gets its own request code from RequestCodes.next(). With flags 0,
            // the system returns an existing PendingIntent when action, component and request code
            // match, and that one keeps its old extras. A shared code would therefore let two
            // downloads share one track index and title.
            PendingIntent reloadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), tempIntent, 0);
            onDownloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistIntent);

            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, onDownloadIntent, 0);
            if (autoPlayIntent != null) {
              // The bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
              // service with the same uri and the autoplay intent.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);

                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Shoutcastradio_1583968907_54018f24f8");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case GROUP_CACHE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // With the cache service unbound, the download is started through an intent with
            // AUTOPLAY false. With it bound, downloadDefault is called directly.
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);

              startService(cacheIntent);
            } else {
              audioCacheService.downloadDefault(item.uri);
            }
          }
        }
        break;

      case GROUP_CANCEL_CACHE:
        // Cancelling needs the bound cache service, and without it the entry does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;

      case GROUP_PLAY:
      case GROUP_PLAY_SELECTED:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1583968907_54018f24f8");
        break;

      case GROUP_PAUSE:
        // Pause and stop act only when this row is the current item of the playlist the service is
        // playing, so the menu cannot pause an unrelated track.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = RADIO_PLAYER_TYPE;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(intent);
        }
        break;

      case GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = RADIO_PLAYER_TYPE;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(),
            null, Shoutcastradio_1583968907_54018f24f8.this, audioService.getClass());
          startService(intent);
        }
        break;

      case GROUP_RESET_POSITION:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the current track, playback stops and the saved progress is zeroed. For any other
          // row, only the progress is zeroed, and that needs the cache service. The list redraws
          // only when something changed.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = RADIO_PLAYER_TYPE;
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
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case GROUP_DELETE_CACHE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService == null) {
              // Deleting works like caching: through a DELETE intent when unbound, or directly on
              // the bound service.
              Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);

              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(item.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    // Handled groups return true even when their checks skipped the action, so the base class
    // never sees them.
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The info view is kept in trackInfoView, so prepareTrackInfoDialog can fill it on each
        // show. Both OK and cancel clear showingTrackInfo, so the state is not saved as open.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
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

      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running task and removes the dialog, so the
        // next showDialog builds it again. Without a task, the dialog just closes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        prepareTrackInfoDialog();
        break;

      case DIALOG_GET_TRACK_INFO:
        // There is nothing to fetch. The removal is posted so it runs after the current show
        // finishes, not during prepare.
        if (pendingTrackInfoItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            });
          }
        } else if (pendingTrackInfoItem.type.isLiveStream()) {
          final AudioItem item = pendingTrackInfoItem;
          // A stream uri equal to lastBadHtml shows the item's own info at once with
          // StreamInfo.unknown(). Any other uri starts a StreamInfoTask whose listener receives
          // the result.
          if (!isNewHtml(item.uri)) {
            showTrackInfo(item, StreamInfo.unknown());
          } else {
            pendingTrackInfoItem = item;
            StreamInfoTask.ResultListener receiver = new Shoutcastradio_1583968907_54018f24f8StreamInfoListener(this, item);

            StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
        } else {
          final AudioItem item = pendingTrackInfoItem;
          pendingTrackInfoItem = item;
          TrackInfoCallback receiver = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(final TrackInfo remoteInfo) {
              showRemoteTrackInfo(item, remoteInfo);
            }
          };

          // Asset tracks are read through an AssetFileDescriptor under the playlist folder. An
          // empty folder uses the uri as the asset path. An IOException clears the pending fetch
          // and removes the progress dialog.
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
            trackInfoTask = assetInfoTask;
            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : "Shoutcastradio_1583968907_54018f24f8/radio_playlist_136";
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Items that are not assets are fetched from their uri with a RemoteInfoTask. Its
            // callback reaches showRemoteTrackInfo.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
          }
        }
        break;
    }
  }

  /**
   * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
   * for dialog 2.
   */
  void prepareTrackInfoDialog() {
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when the text is non-empty. Otherwise all three are hidden, so no
        // empty headings appear.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(
              trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle :
                getString(R.string.track_has_no_title));
          }

          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout. A scroll set before layout would
                // be clamped to 0.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a fetch is running. onCreate then sets needsTrackInfo
    // and onPrepareDialog restarts the fetch.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view, so the restored dialog reopens
    // at the same spot.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  public void onDestroy() {
    // A running fetch is cancelled and the blinker stopped before the activity goes, so neither
    // acts on a dead activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // This is set when the activity is kept across a configuration change, and onPause resets it.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** New trackInfo fields are shown from the top, as showTrackInfo does once it sets them. */
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  /**
   * The task and pending item are cleared at once, so a state save in the meantime does not
   * restart the fetch. The dialog work is posted to the main thread. Example: title "Station" with
   * song "X" gives "Station", a blank line, then "X", plus a five-line status block of online
   * state, listeners, peak, max and bitrate.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String shoutcast = "";
          // StreamInfo.unknown() is compared by identity. That shared object means no data, so
          // only the item's title is used.
          if (info != null && info != StreamInfo.unknown()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
              getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * A null info, or an info with an empty title, falls back to the item's title. The stream status
   * section is emptied because it does not apply to files.
   */
  private void showRemoteTrackInfo(final AudioItem item, final TrackInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
          trackInfoArtist = info != null ? info.artist : "";
          trackInfoAlbum = info != null ? info.album : "";
          trackInfoYear = info != null ? info.year : "";
          trackInfoShoutcast = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  private boolean isNewHtml(final String path) {
    // A null path counts as not new, so onPrepareDialog shows the item's own info without a fetch.
    return path != null && !path.equals(lastBadHtml);
  }

  /**
   * Each tick flips the time view between visible and invisible, starting with invisible. Nothing
   * changes before the time view has been looked up.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    private boolean draw;

    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(draw ? View.VISIBLE : View.INVISIBLE);
        draw = !draw;
      }
    }
  });

  /**
   * While the service plays, this reschedules itself every 1000 ms, posted on the seek bar when it
   * exists and otherwise on the time view. It stops once playback stops, and updateNowPlayingUi
   * starts it again.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      int position;
      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          // A position of -1 means no position. The time text then shows "0:00" instead of a
          // formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected void onToolbarSwatchReady(int primary, int secondary) {
    // A primary color of -1 means the swatch has none, so the control bar keeps its background.
    // The secondary color goes to applyToolbarTheme, where -1 selects the theme's text color.
    if (primary != -1) {
      controlsColor = primary;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsColor);
      }
    }

    applyToolbarTheme(secondary);
  }

  /**
   * The progress shows as the refresh item's expanded action view. Without the menu item, the
   * request is remembered in startProgressWhenReady.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The playlist travels through the manager's static current playlist, because the SAVE intent
   * carries only the file name. It is set before the service starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1583968907_54018f24f8.PlaylistManager.action.SAVE", null,
      Shoutcastradio_1583968907_54018f24f8.this, Shoutcastradio_1583968907_54018f24f8_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1583968907_54018f24f8_playlist.json");
    Shoutcastradio_1583968907_54018f24f8_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A space and the
   * path follow when the item has a file name. An item without a title uses only its path. A
   * non-empty result is wrapped in the listening_to string; otherwise "" is returned.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        nowPlayingText += item.title;
        // Artist, album and year are joined with ", " inside one pair of brackets. Example: no
        // artist, album "B" and no year give "Song (B)".
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", " + album;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        nowPlayingText = item.uri;
      }
    }
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * This is the activity whose playlist and services the task reads. Each pass walks the
     * playlist once and stops early when cancelled.
     */
    Shoutcastradio_1583968907_54018f24f8 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // These two settings are read once per pass. Without storage, every cached flag is
        // cleared, and without download permission, queued items stay queued.
        boolean cacheEnabled = NetworkState.isStorageAvailable();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item, so no row counts as current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.cached) {
                  // A cached flag is kept only while storage is available and the file still
                  // exists. An item marked DOWNLOADED becomes cached when its file is present and
                  // is reset to NONE otherwise.
                  if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(path, true);
                  } else {
                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloadable items start downloading when automatic download is allowed.
                // A stale PLAYING or STREAMING state on a row that is not the current one becomes
                // STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadDefault(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // when paused. A stopped service leaves the row's state as it is.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(path, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the cached file checks run, and playing states are
          // left untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (activity.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.cached) {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(path, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(path, true);
                  } else {
                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list redraws only for a pass that was not cancelled and changed at least one item.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
