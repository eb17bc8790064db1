/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService bound alongside for downloads and cache records.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves
 * state, unbinds and unregisters them. User actions from row taps, transport buttons, the context
 * menu and the options menu become start intents for the audio service. The service's state,
 * position and now-playing broadcasts flow back through AudioServiceReceiver into the title, time
 * text, seek bar and play/pause buttons. The playlist is either built from resource arrays in
 * onCreate or loaded or expanded by Radio155237_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist handed to the service. A requested auto-play
 * is consumed once, by whichever of refreshAdapter or onServiceConnected first sees both a
 * playlist and a connected service.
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
 * The activity is its own listener for control buttons, playlist row taps and row context menus,
 * so each of those events arrives at onClick, onItemClick or onCreateContextMenu below.
 */
public class Radio155237 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  private static boolean enabled = true;
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Builds the lowercase prefix "radio_event" from the literal "Radio"; the call sites shown
   * discard the returned value.
   */
  private static String eventPrefix()
  {
    return ("Radio".toLowerCase() + "_event");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from the activity_000_classes string array resource rather than
    // from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the single ParentChecker shared by every instance of this activity through the
    // static field, passing the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  /**
   * True while the track info dialog is on screen; its OK and cancel listeners clear it,
   * onSaveInstanceState stores it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the track info ScrollView; captured in onSaveInstanceState, restored
   * in onCreate and applied by a posted scrollTo in onPrepareDialog, and reset to 0 each time new
   * info is shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the wait dialog shows; it is saved under
   * "GettingTrackInfo" so a recreated activity still treats a track info request as in progress.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; the wait dialog's cancel listener and onDestroy cancel it, and each
   * completion path sets it back to null.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose info came back null or unknown; volatile, so a write on one
   * thread is seen by reads on another, and isNewUrl uses it to skip fetching the same stream
   * again.
   */
  volatile String lastBadUrl;

  /**
   * -1 marks the field as not yet set; onCreate fills it once and the share paths pass it to
   * AppUtils.getAppName when no track text is available.
   */
  int accentColor = -1;
  private int toolbarColor;

  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_WAIT = 3;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; saved and
   * restored across recreation and compared with the no_track string to decide whether a stopped
   * player should blank the title.
   */
  private String statusText;

  /** Clears the task and pending item, as showTrackInfo does first (the track info pieces call it). */
  void resetTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
  }

  /** New track info is shown from the top, as showTrackInfo does once the fields are filled. */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Closes the wait dialog and shows the track info dialog for the given item.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // Both fields are cleared on the calling thread at once, before the dialog work is posted, so
    // the wait dialog's cancel listener finds no task to cancel from this point on.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      // The dialog work is posted to the handler, which belongs to the thread that created the
      // activity, so a fetch result delivered on any thread touches dialogs and views there.
      handler.post(new Runnable() {
        public void run() {
          // removeDialog rather than dismissDialog drops the managed wait dialog entirely, so the
          // activity no longer keeps or restores it.
          removeDialog(DIALOG_TRACK_INFO_WAIT);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // A null result or the unknown sentinel means the fetch failed; remembering the uri
          // makes isNewUrl false for it, so reopening info on the same stream calls showTrackInfo
          // with StreamInfo.unknown() at once instead of fetching again.
          if (info == null || info == StreamInfo.unknown()) {
            lastBadUrl = item.uri;
          }
        }
      });
    }
  }

  /**
   * Fills the track info fields from the item and its stream metadata.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // The unknown case is recognised by reference comparison with StreamInfo.unknown(), so that
    // sentinel counts as failure exactly like null.
    if (info != null && info != StreamInfo.unknown()) {
      String newline = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // The song title goes under the station title after a blank line; for item title "Jazz"
        // and song title "Tune" the result is "Jazz", two line separators, then "Tune". An empty
        // song title leaves the station title alone.
        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Builds five lines joined by the platform line separator: online or offline (online when
      // status is nonzero), current and unique listeners, peak listeners, maximum listeners and
      // bitrate, each from a formatted string resource.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
        + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
        + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
        + newline + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked so values from an earlier track never show for a stream;
    // onPrepareDialog hides each section whose text is empty.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Determine if the specified url is different than previously seen.
   */
  private boolean isNewUrl(String url)
  {
    // A null url is never treated as new, so a live stream item with no uri skips the fetch and
    // shows unknown info.
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Request code for the system write-settings screen opened with startActivityForResult; it
   * differs from the permission request codes 1 to 3, so onActivityResult and
   * onRequestPermissionsResult cannot confuse them.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ringtone action type (1 ringtone, 2 notification, 3 alarm) and playlist position carried
   * across the asynchronous permission steps; -1 in either field means no action is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * These flags are never reassigned in this class, so with these values the context menu offers
   * only the track info and share entries and the ringtone, notification and alarm branches are
   * never reached from it.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareOption = true;

  private boolean canWriteSettings()
  {
    // Below API 23 writing system settings needs no runtime grant, so the method reports true and
    // the write-settings step is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Reports a phone unless the TelephonyManager exists and gives PHONE_TYPE_NONE; a missing
    // TelephonyManager therefore counts as having phone service.
    return (telephonyManager == null ||
      telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks to see if the external storage is mounted.
   */
  private static boolean isExternalStorageMounted()
  {
    // External storage counts as available only in the MEDIA_MOUNTED state; a read-only or
    // unmounted state fails this check.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Requests the file-write permission if it is missing, showing a rationale
   * dialog first when the system asks for one. Otherwise sets the sound right away.
   */
  private void ensureStoragePermission(final int type, final int trackIndex)
  {
    boolean granted;
    // The type and position are stored before any dialog or request so the later callbacks
    // (rationale buttons, onRequestPermissionsResult) can act on them.
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(Radio155237.this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      granted = true;
    } else {
      granted = false;
    }
    if (!granted) {
      // When the system wants a rationale, the request is made only after the user presses OK; the
      // type stored in pendingRequestCode becomes the request code so onRequestPermissionsResult
      // can map it back to a sound type.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio155237.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Negative, or any other button, abandons the action and clears both pending
                // values.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Permission has already been granted.
      switch (type) {
        // Type codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM; any other code does nothing but still clears the pending state below.
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Callback received when a Write Settings permission request has been completed.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        // The user is back from the system settings screen; the grant is checked again because the
        // screen can be left without granting it.
        if (canWriteSettings()) {
          // Settings permission is granted; continue with the pending request.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    // The superclass still receives every result, including REQUEST_WRITE_SETTINGS.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    // Codes 1 to 3 are the sound types that ensureStoragePermission used as request codes; a
    // denial simply drops the action, and any other code goes to the superclass.
    switch (requestCode) {
      case 1:
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending values are cleared after every result, granted or not and whatever the code, so
    // a later result cannot replay an old action.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid and item found, item not a
   * live stream, and phone service present when the type is TYPE_RINGTONE. Only when all pass is
   * SetRingtoneService started with the item, the playlist folder and the type; each failure shows
   * its own toast.
   */
  private void setAsRingtone(int trackIndex, final int type)
  {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream can't be set as a sound.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          } else {
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Set whenever bindService is called for audioConnection and cleared in onStop; with
   * serviceBound it stops onStart from binding twice while a bind is still pending.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service's playlist matches this one, so playback started
      // from another screen does not change these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
        // The state extra must be the exact name of a PlaybackState constant; valueOf throws for
        // any other string.
        switch (AudioService.PlaybackState.valueOf(playerState)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing shows the pause button and resets the seek bar and time text to 0 while
            // the new track loads.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop blanks the title unless it already shows the no_track text, so that
            // placeholder stays visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshControls restarts the once-a-second progress ticker when the service reports
            // playing.
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Pause makes the current time flash through the Blinker until playing, preparing or
            // stopping calls stopBlinking.
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws all rows so they bind against the new playback state; the
        // recycler view must exist here since it is used without a null check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position value drives the seek bar and, through TimeFormatter.format, the
          // time text; with no seek bar only the text is updated.
          int progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          // Position changed w/out seekbar
          int progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(progress));
        }
      } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
        // An empty or missing now-playing text shows no_track. Otherwise, when the service is
        // stopped and the shown title is not no_track, the text is replaced by an empty string,
        // matching what the Stopped state does.
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            newTitle = "";
          }
        }
        setTrackTitle(newTitle);
      } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
        // A broadcast error without a message leaves the current title unchanged.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef yields the service; the
      // result is null-checked below before use.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshControls();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the service already holds a non-empty playlist matching ours, the activity adopts
          // the service's instance and gives it to the adapter, so both sides share one current
          // index and state.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            // Sync adapter to the service's playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service playlist is replaced with this activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
        }
        // Auto-play may start only when the service is stopped or is paused on a different
        // playlist; a paused session of this playlist is left alone.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // An explicit AutoPlayTrack index wins over the pending start at track 0. Both flags are
        // cleared whether or not playback actually starts, so the launch intent triggers auto-play
        // once at most.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private boolean serviceBound = false;
  private boolean autoPlayPending;
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      // The cache service is switched to its shared current file first, and then this screen's own
      // cache file is loaded if it exists; the calls stay in that order.
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.loadFileIfAvailable("Radio155237_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      // Dropping the session on disconnect means a later connection starts without it.
      cacheSession = null;
    }
  };
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * Each tick flips the current-time view between visible and invisible; the timing between ticks
   * belongs to Blinker.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {

    public void run()
    {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean blinkState = false;
  private AudioServiceReceiver audioReceiver;
  /**
   * Created when the activity is constructed, so runnables posted to it run on that thread's
   * looper; used to move track info dialog work off fetch callbacks.
   */
  private final Handler handler = new Handler();

  private void stopBlinking()
  {
    // Stopping also forces the time view visible, so a pause that ends on the invisible half of a
    // blink does not leave the time hidden.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetProgress()
  {
    // The seek bar reference is cleared in onStop, so it is looked up again here; a layout without
    // R.id.seekbar only resets the time text.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Play the track at the specified index.
   *
   * @param index
   */
  private void playTrack(int index)
  {
      // The local playlist's current index is set first, then the item is read from the adapter at
      // the same index; with no adapter or an out-of-range row nothing is started.
      if (playlist != null) {
          playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          // Auto-play is turned off because the intent names the track to play through
          // TRACK_INDEX.
          audioService.setAutoPlay(false); // Intent is specifying what to play now.
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
          startService(startIntent);
          // Clearing the cached title view makes the next refreshControls look it up again and
          // write the service's now-playing text, since refreshControls only sets the title when
          // this reference is null.
          trackTitleView = null;
          // If the service is not yet bound, the same play intent is used to bind, and
          // onServiceConnected then refreshes the controls; otherwise they are refreshed right
          // away.
          if (!serviceBound) {
              bindRequested = true;
              bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
          } else {
              refreshControls();
          }
      }
  }

  private CacheSession cacheSession;
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Asks Radio155237_PlaylistManager to load the saved JSON playlist, passing how old the file may
   * be in milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0, and the
   * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.LOAD", null,
      this, Radio155237_PlaylistManager.class);
    playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155237_playlist.json");
    playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(playlistIntent);
  }

  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener)
  {
    // The same click listener serves OK and Cancel, so callers switch on the button constant;
    // dismissing by back or outside touch goes to the separate cancel listener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Builds share text from title plus any of album, artist and year in that order, comma separated
   * in parentheses, plus the uri for remote items. Title "Song", album "LP", year "1999", no
   * artist gives "Song (LP, 1999)". With no title the uri alone is used, and an empty result
   * yields "" rather than the listening_to text.
   */
  private String describeItem(AudioItem item)
  {
    String details = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        boolean hasAlbum = (item.album != null && item.album.length() > 0);
        boolean hasArtist = (item.artist != null && item.artist.length() > 0);
        boolean hasYear = (item.year != null && item.year.length() > 0);
        details = item.title;
        if (hasAlbum || hasArtist || hasYear) {
          details = details + " (";
          if (hasAlbum) {
            details = details + item.album;
            if (hasArtist) {
              details = details + ", " + item.artist;
            }
            if (hasYear) {
              details = details + ", " + item.year;
            }
          } else if (hasArtist) {
            details = details + item.artist;
            if (hasYear) {
              details = details + ", " + item.year;
            }
          } else if (hasYear) {
              details = details + item.year;
          }
          details = details + ")";
        }
        if (item.isRemote()) {
          if (details.length() > 0) {
            details = details + " ";
          }
          details = details + item.uri;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          details = item.uri;
        }
      }
    }
    return details.length() > 0 ? getString(R.string.listening_to, details) : "";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio155237_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Set only when a refresh is wanted: needRefreshAction decides whether the refresh menu item
   * exists, and startProgressWhenActionReady records a refresh that began before the menu was
   * built.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenActionReady;
  private boolean needRefreshAction;
  private boolean retainingInstance;
  private boolean playlistExpandable;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Receivers registered in onStart use this local manager, so they only hear broadcasts sent
    // inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio155237_activity_title);

    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      // The controls stub is inflated with the radio_controls layout and hidden if inflation gives
      // no view; the button lookups that follow depend on this having run first.
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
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

    // Attach the layout manager to the recycler view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppUtils.getAppNameResId(this);
    }

    boolean wasShowingTrackInfo;
    // A saved bundle means recreation: dialog texts, scroll offset, status text and refresh flags
    // come back under the same keys that onSaveInstanceState writes.
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // An info request that was still running counts as showing track info, which makes the
      // playlist load below ignore any saved copy's age.
      if (pendingItem != null) {
        wasShowingTrackInfo = true;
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
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      wasShowingTrackInfo = false;
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra is read only on first creation, so rotating the screen does not
      // start the track again.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Track 0 auto-plays only on a fresh start that did not come from the notification; a
    // notification launch leaves whatever the service is doing untouched.
    this.autoPlayPending = (savedInstanceState == null && !fromNotification);
    // If the manager is not already busy, an expandable playlist is loaded through it (arriving
    // later by broadcast), while a fixed one is built right here from the track resource arrays
    // with shuffle from preferences, repeat off and the class name as id.
    if (!Radio155237_PlaylistManager.isLoading(this)) {
      // Load the playlist if expandable, otherwise build it and populate the adapter.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio155237_track_types, R.array.Radio155237_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 is used when a track info dialog was or is being shown; otherwise a
        // saved copy up to one day old is accepted.
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio155237/radio_playlist_114";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
            R.array.Radio155237_track_files,
            R.array.Radio155237_track_titles,
            R.array.Radio155237_track_descriptions,
            R.array.Radio155237_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = this.getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // While the manager is still working, a fresh start only recomputes whether the playlist is
      // expandable; if it is expanding, the refresh progress is shown until PLAYLIST_EXPANDED or
      // an error arrives.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio155237_track_types, R.array.Radio155237_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio155237_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyThemeColors to take the text colour from the toolbar theme instead of a palette
    // swatch.
    applyThemeColors(-1);
  }

  private int themeColor = 0xDFFFFFFF;
  private int toolbarIconColor = 0xDFFFFFFF;

  /**
   * With -1 the colour comes from the toolbar theme's text colour, and if that theme attribute
   * does not resolve the previous themeColor stays. Note that -1 as an ARGB int is opaque white,
   * so a white swatch is handled like the sentinel. The chosen colour tints the play, pause and
   * stop icons with SRC_IN and colours the title and time text.
   */
  private void applyThemeColors(int swatchColor)
  {
    if (swatchColor == -1) {
      int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeAttr != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
      }
    } else {
      themeColor = swatchColor;
    }
    toolbarIconColor = themeColor;
    int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeAttr != 0) {
      toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(themeColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the controls background unchanged, while the text colour is always
    // passed on to applyThemeColors.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id)
  {

    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown and onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Radio155237.this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
          )
          .create();
        break;
      case DIALOG_TRACK_INFO_WAIT:
        // The wait dialog is indeterminate because the fetch reports no progress; onPrepareDialog
        // starts the fetch each time it is shown.
        ProgressDialog pdialog = new ProgressDialog(this);
        dialog = pdialog;
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling while a fetch runs cancels the task and drops the dialog, so a late
            // result can't reopen it; with no task running, the cancel does nothing here.
            public void onCancel(DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_TRACK_INFO_WAIT);
              }
            }
          }
        );
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * These values serve as context menu group ids while the item id carries the row position;
   * ringtone, notification and alarm reuse 1 to 3, the same codes ensureStoragePermission takes.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  private static final int CONTEXT_MENU_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_TO_DEFAULT = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

  private static final int CONTEXT_MENU_PLAY_AS_ENTERED = 14;
  private static final int CONTEXT_MENU_PLAY_AS_IMPORTED = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_CLEAR_PLAYED = 18;

  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each entry is added with the action as group and the row position as item id so
    // onContextItemSelected can recover both; an invalid position or missing playlist leaves the
    // menu empty.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
          menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The row position is read back from the item id; -1 means the item did not come from this
    // menu and goes to the superclass.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int menuId = menuItem.getGroupId();
    switch (menuId) {
      // Selecting track info only records the item and shows the wait dialog; onPrepareDialog for
      // that dialog starts the actual fetch.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingItem = item;
            showDialog(DIALOG_TRACK_INFO_WAIT);
          }
        }
        break;
      case CONTEXT_MENU_RINGTONE:
        // Sound actions first need the write-settings grant; without it the system settings screen
        // is offered, and onActivityResult resumes with the storage permission step.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              // Falls back to the app name inside the listening_to text when the item yields no
              // description.
              String text = describeItem(currentItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          // Live streams and items that are not downloadable are skipped silently.
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
            // Two separate RequestCodes.next() values keep the play PendingIntent and the
            // playlist-load PendingIntent distinct, since PendingIntents that differ only in
            // extras with the same request code would be merged by the system.
            int requestCode = RequestCodes.next();
            Playlist playlistToPlay = playlist;
            String title = cacheItem.title;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            if (playlistToPlay != null) {
              startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistToPlay.id);
            }
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio155237_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
            }
            // The load intent travels inside the play intent as a PendingIntent, so the service
            // can load this screen's playlist file itself when the download's play intent fires.
            Intent loadIntent = Radio155237_PlaylistManager.createLoadIntent(this, "Radio155237_playlist.json");
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise the download, with the play
              // intent attached, is requested by a DOWNLOAD start intent to the same service.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(cacheItem.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", cacheItem.uri);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              eventPrefix(); getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio155237");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD_TO_DEFAULT:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", cacheItem.uri);
              downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadDefault(cacheItem.uri);
            }
          }
        }
        break;
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem != null) {
            audioCacheService.cancelDownload(cacheItem.uri);
          }
        }
        break;
      case CONTEXT_MENU_PLAY_AS_ENTERED:
      case CONTEXT_MENU_PLAY_AS_IMPORTED:
        playTrack(position);
        eventPrefix(); getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio155237");
        break;
      case CONTEXT_MENU_PAUSE:
        // Pause and stop act only when the service is playing this playlist and the chosen row is
        // its current track; any other row is ignored.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = AudioManager.STREAM_MUSIC;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case CONTEXT_MENU_CLEAR_PLAYED:
        if (audioService != null && playlist != null) {
          boolean itemStateChanged = false;
          // For the current track playback is stopped first and the stored progress reset to 0 if
          // the cache service is bound; for other rows the reset needs the cache service. The rows
          // are redrawn only when one of these happened.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            itemStateChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            itemStateChanged = true;
          }
          if (itemStateChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case CONTEXT_MENU_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            // Without a bound cache service the delete is sent as a DELETE start intent; with one
            // it is called directly.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(track.uri);
            }
          }
        }
        break;
      default:
        // Unknown groups go to the superclass; every handled group reports true even when its
        // checks stopped it from doing anything.
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Shows a rationale dialog that leads to the system 'modify system settings' screen.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    pendingRequestCode = type;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system screen for this package's modify-settings grant; its result returns
            // to onActivityResult under REQUEST_WRITE_SETTINGS, where the stored type and position
            // are used.
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private Toast toast = null;

  /**
   * One Toast is reused and only its text changes, so quick repeated mode changes replace the
   * shown message instead of queueing several toasts; null or empty messages are not shown.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The mode goes to the service, the local playlist and the "REPEAT_MODE" preference; commit
   * writes synchronously, and PlaylistManagerReceiver reads the value back through getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
  {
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
    if (description != null && description.length() > 0) {
      showToast(description);
    }
  }

  /**
   * The shuffle mode is set on both the local and the service playlist objects, since after a
   * playlist swap they may be different instances, and then stored under "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String description)
  {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
    if (description != null && description.length() > 0) {
      showToast(description);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is offered the share item is pinned to the action bar with its icon; otherwise
    // it is removed from the menu.
    if (showShareOption) {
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
    // The refresh item exists only for expandable playlists; if a refresh began before the menu
    // existed, startRefresh now expands its progress view.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with this activity as its three listeners; later calls
      // only swap in the new playlist so the adapter and its listeners are kept.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155237));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The saved scroll position is applied each time, so a reloaded or expanded playlist reopens
    // near the row the user last saw.
    restoreListIndex();
    if (playlist != null && audioService != null) {
      // Auto-play only starts when the service reports isStopped(), or when it is paused on a
      // different playlist. A paused session of this same playlist is never restarted. When the
      // playlist or the service is still missing, nothing is consumed, so onServiceConnected can
      // run the auto-play later.
      if (autoPlayTrack >= 0) {
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // A stored name that no longer matches a RepeatMode constant makes valueOf throw; with nothing
    // stored the mode is OFF.
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    // The stored preference wins; without one the mode comes from the local playlist, then from
    // the service, and finally defaults to SEQUENTIAL.
    if (storedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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

  private void restoreListIndex()
  {
    // getPreferences uses a file private to this activity, separate from the shared file in
    // getPrefs; a missing index gives position 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  void saveListState()
  {
    if (layoutManager != null) {
      // -1 comes back when no row is fully visible, for example in an empty list, and is stored as
      // 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String text = "";
        // When the service has a track, the share text is its now-playing text (unless that is the
        // no_track placeholder) plus the uri of a remote item; otherwise the playlist's current
        // item is described, and the app name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, currentTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = describeItem(currentItem);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;
      case R.id.goto_current_track:
        // This item only shows the no_current_track toast; it never scrolls the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expansion so refreshAdapter can scroll back to it when
        // the expanded playlist arrives.
        saveListState();
        expandPlaylist();
        eventPrefix(); getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio155237");
        handled = true;
        break;
      // Shuffle choices leave handled false, so the superclass also receives these items after the
      // mode changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices are ignored when no playlist exists yet and then fall through to the
        // superclass.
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
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  private int rotation = -1;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  private void savePlaylistToFile()
  {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.SAVE", null,
      this, Radio155237_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155237_playlist.json");
    // The manager reads the playlist to save from its static current playlist, so it is set before
    // the SAVE intent is started.
    Radio155237_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  private void refreshControls()
  {
    // Nothing changes unless the service is playing this playlist; the title is written only when
    // the cached title view is null, which playTrack and onStop arrange.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Any pending tick is removed before posting a new one a second later, so repeated calls
          // never run two progress tickers.
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Applies the service's playlist position and state to the given playlist
   * and hands it to the audio service.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              // With no current item in the service, the index becomes -1, which isValidIndex
              // rejects, so the new playlist's own current index is kept.
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied even when the playlists were already equal, so
        // the adapter sees the right state for the current row.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio155237_PlaylistManager.class);
    // The base playlist is built with no tracks added; the manager fills it from the resource
    // array ids in the intent and, because of SAVE_AFTER_EXPANDING, saves it to the JSON file
    // afterwards.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio155237/radio_playlist_114";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio155237_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155237_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155237_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155237_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155237_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155237_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefresh();
  }

  /**
   * If the menu is not built yet, the request is remembered in startProgressWhenActionReady and
   * onCreateOptionsMenu starts the progress once the refresh item exists.
   */
  private void startRefresh()
  {
    boolean startLater;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenActionReady = startLater;
  }

  private void stopRefresh()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenActionReady = false;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, so restoreListIndex finds it after the activity
    // comes back or is recreated.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless the dialog is meant to be showing and its view was inflated by
        // onCreateDialog.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or missing title shows the track_has_no_title text instead.
            titleView.setText(trackInfoTitle != null && trackInfoTitle
                .length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, stream status and description each have a heading, a divider and
          // a text view; a section is shown only when its text is non-empty and is set to GONE
          // otherwise, so no empty headings appear.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its text; it is
                // restored only when a description exists, since that is the one branch that posts
                // it.
                scrollView.post(new Runnable() {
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
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_TRACK_INFO_WAIT:
        final AudioItem item = pendingItem;
        if (item != null) {
          // A live stream with a new uri gets a StreamInfoTask whose result goes through
          // showTrackInfo; a stream whose last lookup failed shows unknown info at once without a
          // fetch.
          if (item.type.isLiveStream()) {
            if (isNewUrl(item.uri)) {
              pendingItem = item;
              StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                @Override
                public void onStreamInfo(StreamInfo streamInfo) {
                  showTrackInfo(item, streamInfo);
                }
              });
              infoTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
              return;
            }
            showTrackInfo(item, StreamInfo.unknown());
            return;
          }
          pendingItem = item;
          TrackInfoCallback infoListener = new TrackInfoCallback() {
            // A null TrackInfo leaves album, artist and year null and falls back to the item's own
            // title; the listener fills the fields and opens the info dialog in place of the wait
            // dialog.
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              final String title = (trackInfo != null) ? trackInfo.title : null;
              final String album = (trackInfo != null) ? trackInfo.album : null;
              final String artist = (trackInfo != null) ? trackInfo.artist : null;
              final String year = (trackInfo != null) ? trackInfo.year : null;
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_WAIT);
              trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
              trackInfoAlbum = album;
              trackInfoArtist = artist;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
            infoTask = assetInfoTask;
            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : "Radio155237/radio_playlist_114";
              // The asset path is the playlist folder and the item uri joined by "/": folder
              // "Radio155237/radio_playlist_114" and uri "a.mp3" give
              // "Radio155237/radio_playlist_114/a.mp3"; with an empty folder the uri is used
              // alone.
              String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetInfoTask.execute(getAssets().openFd(filePath));
              return;
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(item, StreamInfo.unknown());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          // Items that are neither live streams nor assets are read from their uri by a
          // RemoteInfoTask using the same listener.
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
          infoTask = remoteInfoTask;
          remoteInfoTask.execute(item.uri);
          return;
        }
        if (handler != null) {
          // With no pending item there is nothing to fetch, so the wait dialog is removed; the
          // removal is posted so it runs after the show in progress returns.
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_TRACK_INFO_WAIT);
            }
          });
        }
        break;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen an expandable playlist is refreshed from the manager: EXPANDED
    // status starts a new expansion, SAVED status reloads the file if it is at most a day old.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio155237_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // Issue a load command.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Call superclass to save any view hierarchy
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is stored only when a fetch is running, so onCreate reads null otherwise.
    if (pendingItem != null) {
        savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing; otherwise the previous value
    // in trackInfoScrollY is not written to the bundle.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  private int autoPlayTrack = -1;

  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The START action binds the audio service with BIND_AUTO_CREATE; onServiceConnected then
    // syncs the playlist and consumes any auto-play.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBindRequested) {
      // The bind result is stored, so a failed bind leaves the flag false and onStart tries again
      // next time; onStop unbinds only when it is true.
      cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio155237.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and nulls the field, so start and stop pairs never register one twice.
    if (audioReceiver == null) {
      // Filter for broadcasts we'll be listening for.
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
      // Filter for ringtone service broadcasts.
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      // Filter for playlist manager broadcasts.
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Controls are refreshed right away in case the service was already bound before this start.
    refreshControls();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is written out on every stop unless the manager is already saving, so
    // the next load can reuse it.
    if (playlistExpandable && !Radio155237_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind that was requested but has not connected yet, since the
    // connection is still registered with the system.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBindRequested = false;
      cacheBound = false;
      audioCacheService = null;
    }
    stopBlinking();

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
    // The cached views are dropped so the next start finds them again with findViewById.
    trackTitleView = null;
    seekBar = null;
    stopRefresh();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Checks whether the cached file at the given path still exists on disk.
   */
  private boolean isCachedFileAvailable(String path)
  {
    // Maps the cache key to a file path through the cache service and checks it on disk; a missing
    // cache service or an empty path counts as unavailable.
    return audioCacheService != null && path != null && path.length() > 0
      && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * Walks the playlist on a background thread, bringing the cache service's records in line with
   * files on disk and with current playback, and redraws the list afterwards when anything
   * changed. The activity field must be set before execute, since it is dereferenced without a
   * check.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio155237 activity;

    @Override
    final protected void onCancelled() {
    }

    @Override
    final protected void onPostExecute(Object result) {
      // The background result is always a Boolean, so this cast and unboxing match doInBackground.
      Boolean updated = (Boolean)result;
      if (!(isCancelled()) && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * This method runs on a background thread (not UI thread).
     */
    @Override
    final protected Object doInBackground(Object[] args) {
      Playlist currentPlaylist = activity.playlist;
      boolean updated = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean networkConnected = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service is playing another playlist, a placeholder item is compared against
          // each row instead of the service's current item.
          AudioItem itemNowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          updated = false;
          for (int i = 0; i < count && !(isCancelled()); i++) {
            AudioItem cii = activity.playlist.getItem(i);
            if (cii != null) {
              String itemUri = cii.uri;
              boolean playingThisItem = cii.isSameAs(itemNowPlaying);
              if (activity.audioCacheService.isTracked(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                // A kept item loses its keep flag unless its file exists. A
                // downloaded item that is not kept gains the flag when the file is there, and is
                // reset to NONE otherwise.
                if (cacheItem.cached) {
                  // Make sure file still exists on disk (may be removed outside app.)
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(itemUri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Make sure file still exists on disk (may be removed outside app.)
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads resume only while the network is connected; an item marked
                // PLAYING or STREAMING that is not the one now playing from this playlist is set
                // to STOPPED.
                if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                  // Resume queued downloads.
                  if (cii.isDownloadable() && !cii.type.isLiveStream()) {
                    activity.audioCacheService.downloadDefault(cii.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !playingThisItem)) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The row now playing from this playlist gets STREAMING or PLAYING while playing and
              // PAUSED while paused, and these are applied on every pass.
              if (playingThisPlaylist && playingThisItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the keep flags and DOWNLOADED records are reconciled;
          // rows whose records already agree with the disk are skipped by continue and don't mark
          // the list as updated.
          int count = activity.playlist.size();
          updated = false;
          for (int i = 0; i < count && !(isCancelled()); i++) {
            AudioItem cii = activity.playlist.getItem(i);
            if (cii != null) {
              String itemUri = cii.uri;
              if (activity.audioCacheService.isTracked(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                if (cacheItem.cached) {
                  // Make sure file still exists on disk (may be removed outside app.)
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(itemUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // Make sure file still exists on disk (may be removed outside app.)
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        // CacheService is not running.
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return updated;
    }
  }

  private CacheSyncTask cacheSyncTask;

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventPrefix(); getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio155237");
  }


  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private void updatePlayPauseButtons(final boolean playing) {
    boolean showingPauseButton = false;
    // The pause button shows only when the service reports playing and is playing this playlist;
    // in every other case the play button is visible.
    if (playing && isPlayingThisPlaylist()) {
      showingPauseButton = true;
    }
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
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioManager.STREAM_MUSIC;
          // Play resumes at the playlist's current index, or index 0 when there is no playlist.
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio155237.this, audioService.getClass());
          startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
          startService(startIntent);
          eventPrefix(); getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio155237");
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, Radio155237.this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Radio155237.this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go to the service when it is playing this playlist; otherwise only the
        // local playlist cursor moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, Radio155237.this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio155237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, Radio155237.this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio155237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
        // the new mode.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
        // playlist or mode counts as OFF.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad is loaded again into the same layout when the delayed load fires.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDestroy() {
    // A running info fetch is cancelled so its result can't reach a destroyed activity's dialogs.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // keepService is computed before the playlist field is replaced: the service is kept when
        // it has no playlist or its playlist matches the old one, and then receives the new
        // playlist.
        boolean keepService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist restored = Radio155237_PlaylistManager.getCurrentPlaylist();
        if (restored != null) {
          // The loaded playlist takes the repeat and shuffle modes from preferences, is synced
          // with the service and shown, then saved back to the file.
          playlist = restored;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylistToFile();
          if (keepService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
          refreshControls();
          // Blinking resumes when the service is paused on this playlist, matching what
          // onServiceConnected does.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, the playlist is expanded from the resource
        // arrays instead.
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean keepService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist restored = Radio155237_PlaylistManager.getCurrentPlaylist();
        if (restored != null) {
          playlist = restored;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (keepService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }
        // The refresh progress stops once expansion finishes, even when the manager returned no
        // playlist.
        stopRefresh();
      } else if ("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
          // refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;

  /**
   * Runs once a second while the service reports playing, reposting itself on the seek bar if
   * there is one or else on the time view; a position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {

    public void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          // Seekbar not displayed
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private void setTrackTitle(String title)
  {
    // The text is recorded before the view lookup, so it is kept for onSaveInstanceState even when
    // the title view is missing.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text)
  {
    // The time view is looked up on demand because onStop does not keep it; a layout without
    // R.id.time_current makes this a no-op.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private String getRingtoneTypeName(int type) {
    int stringResId;
    // Maps the three RingtoneManager types to their display string resources; any other value
    // throws IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringResId);
  }

}
