/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by starting it with play, pause, stop, next and
 * previous action intents. onStart binds the playback and cache services and registers three local
 * broadcast receivers, and onStop undoes all of it, so service references and receivers are live
 * only between those two calls. Loading and expanding the playlist run in
 * Radio77777_PlaylistManager, which takes and returns playlists through its static current
 * playlist and reports the outcome by broadcast to PlaylistManagerReceiver. Whichever finishes
 * second, the service connection or the playlist load, triggers any pending auto-play. Context
 * menu groups route per-track actions such as ringtones behind write-settings and storage
 * permission checks, sharing, track info dialogs fed by background lookup tasks, and cache
 * downloads.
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

public class Radio77777 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and both share
   * paths pass it to AppUtils.getAppName for the fallback text.
   */
  int defaultIconId;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it only while
   * that dialog is open, showTrackInfo and updateTrackInfoView reset it to 0, and
   * refreshTrackInfoView scrolls back to it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings fill the track info dialog. Each is saved and restored under its own
   * key, and a null or empty value hides that row with its heading and divider.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is in progress; non-null means a lookup is still open. It is saved as a
   * parcelable so a recreated screen knows a lookup was pending, and showTrackInfo,
   * resetTrackInfo, the progress dialog's cancel and onDestroy clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup task for the progress dialog, kept so that cancelling the dialog or destroying
   * the screen can call cancel(true) on it.
   */
  TrackInfoTask loaderTask;
  /**
   * isNewTrackInfo compares a stream uri against this value; when they are equal, onPrepareDialog
   * skips the network lookup and shows unknown stream info. It is carried through instance state
   * under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is meant to be visible; its OK and cancel handlers set it
   * back to false so it is not shown again after recreation.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, recorded even when the title view is missing so onCreate can
   * reapply it after recreation.
   */
  private String statusText;
  /**
   * Taken from the binder's serviceRef when the playback connection is made; it stays null before
   * binding and after onDestroy, so every use checks it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheBound follows the cache connection callbacks, while cacheBindRequested records
   * whether bindService accepted the request, which is what onStop relies on to unbind.
   */
  private boolean audioCacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconciliation of cache records; onStop cancels it and drops the reference.
   */
  private Radio77777.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Whether the playlist comes from the manager's load or expand path rather than being built
   * directly from resource arrays. It decides whether onStop saves and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * True only when the screen is created fresh and not from a notification; it is consumed once
   * both the playlist and the service are present, starting track 0.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  /**
   * refreshMenuItem is the menu item that shows refresh progress. refreshPending remembers a
   * request to show that progress made before the menu existed, and needRefresh decides whether
   * the refresh item stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshPending;
  private boolean needRefresh;
  private Playlist playlist;
  private CacheSession cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * A pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm, and
   * pendingPermissionType holds the playlist index of the chosen item. -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode;
  private int pendingPermissionType;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType;
  /**
   * One Toast is reused, so each new message updates the same toast rather than creating another.
   */
  private Toast toast;
  /**
   * Both colors are set by applyColorTheme, from the toolbar theme at creation and from the swatch
   * callback later.
   */
  private int themeTextColor;
  private int accentColor;
  /**
   * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
   * the first bind is still pending, and onStop unbinds in either state.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * The ringtone, notification and alarm entries start disabled and sharing starts enabled;
   * onCreateContextMenu and onContextItemSelected both test these flags.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareMenuVisible;
  /**
   * Toggled on each blinker tick to flip the time text between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor; background lookups post their dialog work through it.
   */
  private final Handler uiHandler;
  private int displayRotation;
  /**
   * Index from the "AutoPlayTrack" launch extra, or -1 for none. It wins over autoPlayOnStart and
   * is reset to -1 after one attempt.
   */
  private int autoPlayTrackIndex;
  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private Blinker blinker;
  private Runnable progressUpdater;

  /**
   * The constructor sets the -1 sentinels and the defaults, and builds the two service
   * connections, the blinker and the progress updater, all of which capture this activity.
   */
  public Radio77777() {
    this.defaultIconId = -1;
    this.pendingRequestCode = -1;
    this.pendingPermissionType = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.themeTextColor = -536870913;
    this.accentColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneAllowed = false;
    this.notificationAllowed = false;
    this.alarmAllowed = false;
    this.shareAllowed = true;
    this.shareMenuVisible = true;
    this.blinkVisible = false;
    this.uiHandler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrackIndex = -1;
    this.playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService; a
        // cast failure here would surface as a ClassCastException.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        // Refreshes title, time and buttons right away with whatever the service already holds.
        updatePlaybackUi();
        // A service paused on this playlist shows the blinking time at once instead of waiting for
        // the next state broadcast.
        if (audioService != null && isPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }

        // Reconciles the two playlists. If the service holds a non-empty playlist that matches
        // ours, the service's instance is adopted so both share the current index and state. If
        // the service holds none or an empty one, ours is pushed. A non-empty playlist that does
        // not match is left in the service untouched.
        if (playlist != null && audioService != null) {
          Playlist playlist = audioService.getPlaylist();
          if (playlist != null && playlist.size() != 0) {
            if (Radio77777.this.playlist.matches(playlist)) {
              Radio77777.this.playlist = playlist;
              audioService.playerType = AudioManager.STREAM_MUSIC;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(playlist);
              }
            }
          } else {
            audioService.setPlaylist(Radio77777.this.playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
          }

          // Auto-play starts only when the service is stopped, or paused on a different playlist.
          // For example, a service paused on this same playlist keeps its pause. Either way the
          // flags are cleared, so this runs once.
          if (autoPlayTrackIndex >= 0) {
            if (audioService.isStopped() || audioService.isPaused() && !Radio77777.this.playlist.matches(audioService.getPlaylist())) {
              playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayOnStart = false;
          } else if (autoPlayOnStart) {
            if (audioService.isStopped() || audioService.isPaused() && !Radio77777.this.playlist.matches(audioService.getPlaylist())) {
              playTrack(0);
            }
            autoPlayOnStart = false;
          }
        }

      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference, so code that
        // checks audioService alone can still reach it.
        serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cache service is pointed at audio_cache.dat first and then asked to load
        // Radio77777_cache.dat if that file exists; these two calls run in this order.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        audioCacheBound = true;
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService
          .loadFileIfAvailable("Radio77777_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        audioCacheBound = false;
        // cacheLoader is dropped with the connection.
        cacheLoader = null;
      }
    };
    // Each tick flips currentTimeText, giving a blinking clock while playback is paused. The
    // Paused state and the service connection start it; Playing, Stopped, Preparing and onStop
    // stop it and force the text VISIBLE so it never stays hidden.
    this.blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeText != null) {
          if (blinkVisible) {
            currentTimeText.setVisibility(View.VISIBLE);
          } else {
            currentTimeText.setVisibility(View.INVISIBLE);
          }

          blinkVisible = !blinkVisible;
        }

      }
    });
    // Reads the position once per run and writes it to the seek bar when one exists and to the
    // time text. It reposts itself after 1000 ms only while the service is playing, so the loop
    // ends by itself on pause or stop.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int element = audioService.getPosition();
            // A position of -1 is shown as "0:00".
            if (element != -1) {
              seekBar.setProgress(element);
              setTimeText(TimeFormatter.format(element));
            } else {
              seekBar.setProgress(element);
              setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          } else {
            int element = audioService.getPosition();
            if (element != -1) {
              setTimeText(TimeFormatter.format(element));
            } else {
              setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              currentTimeText.postDelayed(progressUpdater, 1000L);
            }
          }
        }

      }
    };
  }

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives "Song
   * (A, 1999)". Album-only gives "Song (B)". URL items get " " plus the uri appended. With no
   * title, the uri alone is used. With neither, the result is empty, so the caller's fallback applies.
   */
  private String describeItem(AudioItem track) {
    String title = "";
    if (track != null) {
      String t = track.title;
      if (t != null && t.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          t += " (";
          if (hasArtist) {
            t += artist;
            if (hasAlbum) {
              t += ", " + album;
            }
            if (hasYear) {
              t += ", " + year;
            }
          } else if (hasAlbum) {
            t += album;
            if (hasYear) {
              t += ", " + year;
            }
          } else if (hasYear) {
            t += year;
          }
          t += ")";
        }

        // For isRemote items the uri is appended after a space, so an item with no title, artist,
        // album or year still yields its uri.
        if (track.isRemote()) {
          if (t.length() > 0) {
            t += " ";
          }

          t += track.uri;
        }

        title = t;
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          title = track.uri;
        }
      }
    }

    // The result is already wrapped in the listening_to string, so callers must not wrap it again;
    // an empty result tells the caller to use its app-name fallback.
    return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the system write-settings screen opened by requestWriteSettings. The
    // decision rests on canWriteSettings rather than resultCode.
    if (requestCode == 50) {
      // When write access is now granted and a request is still pending, the flow continues with
      // the storage permission check.
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1) {
          this.setRingtoneWhenPermitted(this.pendingRequestCode, this.pendingPermissionType);
        }
      } else {
        // When access was not granted, the pending request is dropped so a later permission result
        // cannot act on it.
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void setRingtoneWhenPermitted(int requestCode, final int type) {
    // The request code doubles as the runtime permission request code, so
    // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type; both values are stored
    // first so that callback can finish the job.
    this.pendingRequestCode = requestCode;
    this.pendingPermissionType = type;
    if (ContextCompat.checkSelfPermission(this,
      "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, a confirm dialog explains the storage need before
      // the system prompt is shown.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        "android.permission.WRITE_EXTERNAL_STORAGE")) {
        final String msg = this.getString(R.string.file_save_permission_request);
        this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any answer but the positive button, and cancelling,
            // drops the pending request so a stale one cannot fire later.
            switch(which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPermissionType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat
                  .requestPermissions(Radio77777.this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingPermissionType = -1;
                break;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
          }
        });
      } else {
        // No rationale is needed, so the system prompt is shown directly with the same request
        // code.
        ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Permission is already held: codes 1, 2 and 3 map to RingtoneManager ringtone, notification
      // and alarm types, any other code does nothing, and the pending state is cleared in every
      // case.
      switch(requestCode) {
        case 1:
          this.setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionType = -1;
    }

  }

  private void startPlaylistLoad(long maxAge) {
    // Starts a LOAD of Radio77777_playlist.json; the outcome arrives as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.action.LOAD", null, this, Radio77777_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77777_playlist.json");
    // maxAge is in milliseconds; callers pass 86400000, which is 24 × 60 × 60 × 1000 or one day,
    // or 0 when a track info dialog or lookup was active.
    loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(loadIntent);
  }

  private String getRingtoneTypeLabel(int ringtoneType) {
    int labelId;
    // Only the RingtoneManager ringtone, notification and alarm types have labels; 3 and any other
    // value throw IllegalArgumentException, so callers pass only those constants.
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
    }

    return this.getString(labelId);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, so listeners passed here must switch on which; back
    // or an outside tap goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then reused; null or empty messages are
      // ignored before this point.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void requestPlaylistExpansion() {
    // The intent targets the application context, so the expand work is not tied to this activity
    // instance.
    Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77777_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The same folder string, "Radio77777/radio_playlist_" plus 15, is also built in onCreate and
    // in the asset path for track info, so all three must stay in step.
    expander.folder = "Radio77777/radio_playlist_" + 15;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    // An empty template with folder, modes and id is built and published through
    // setCurrentPlaylist before EXPAND starts; the manager fills it from the four resource arrays
    // and saves it because SAVE_AFTER_EXPANDING is true.
    Playlist past = expander.build();
    Radio77777_PlaylistManager.setCurrentPlaylist(past);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77777_track_files);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77777_track_titles);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77777_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77777_track_types);
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77777_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR broadcast with status
    // ERROR_EXPANDING hides it.
    this.showRefreshAction();
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // Precedence is the saved preference, then the current playlist, then the service, then
    // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
    // IllegalArgumentException.
    String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    String savedMode = this.getPrefs().getString("REPEAT_MODE", null);
    // Only the saved preference counts here, defaulting to OFF; neither the playlist nor the
    // service is consulted.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (this.playlist != null) {
      // The mode goes to both the activity's playlist and the service's playlist, which may be the
      // same object, so the change holds whichever one plays next.
      this.playlist.shuffleMode = mode;
    }

    Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getPlaylistMode call sees the new value.
        edit.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  /**
   * Shared preference file for shuffle and repeat modes. It is separate from
   * getPreferences(MODE_PRIVATE), which holds this activity's list position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
  }

  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
    if (this.audioService != null) {
      // The service is told through setRepeatMode while the local playlist field is set directly;
      // the preference keeps the choice for later loads, which read it back through getRepeatMode.
      this.audioService.setRepeatMode(newRepeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = newRepeatMode;
    }

    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", newRepeatMode.name());
        edit.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Reads the position stored by saveListPosition, defaulting to the top of the list.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  private boolean isPlaylistPlaying() {
    // True when the service holds a playlist that matches this one, whether it is playing, paused
    // or stopped; most controls and broadcasts are gated on it.
    return this.audioService != null && this.playlist != null
      && this.playlist.matches(this.audioService.getPlaylist());
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // The playlist is handed to the service before the play intent, and TRACK_INDEX comes
          // from the current index, or 0 when there is no playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = AudioManager.STREAM_MUSIC;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ?
            this.playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
          this.startService(intent);
          Radio77777.getEventName();
          this.getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio77777");
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service owns this playlist it moves the track; otherwise only the local index
        // moves and the list is redrawn, so the next Play starts from there.
        if (this.isPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.next) {
        if (this.isPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
        // becomes SEQUENTIAL.
        Playlist.ShuffleMode nextMode = this.getPlaylistMode();
        if (nextMode == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this
            .getString(R.string.audio_shuffle_is_on));
        } else {
          this.setPlaylistMode(
            Playlist.ShuffleMode.SEQUENTIAL, this
              .getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the playlist's
        // own field. A missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, this
              .getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, this
              .getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, this
              .getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist index, since onCreateContextMenu adds each entry with the
    // row index as its id, and the group id selects the action. An id of -1 goes straight to
    // super.
    int idx = item.getItemId();
    boolean handled = false;
    if (idx != -1) {
      int menuGroup = item.getGroupId();
      AudioItem ai;
      Intent serviceIntent;
      Intent cacheIntent;
      PendingIntent playIntent;
      switch(menuGroup) {
        case 1:
          // Without write-settings access the flow detours through the system settings screen, and
          // onActivityResult resumes it. The item is reported handled even when the feature is
          // off, so super never receives it.
          if (this.ringtoneAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWhenPermitted(1, idx);
            } else {
              this.requestWriteSettings(1, idx);
            }
          }

          handled = true;
          break;
        case 2:
          if (this.notificationAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWhenPermitted(2, idx);
            } else {
              this.requestWriteSettings(2, idx);
            }
          }

          handled = true;
          break;
        case 3:
          if (this.alarmAllowed) {
            if (this.canWriteSettings()) {
              this.setRingtoneWhenPermitted(3, idx);
            } else {
              this.requestWriteSettings(3, idx);
            }
          }

          handled = true;
          break;
        case 4:
          if (this.shareAllowed) {
            // The share text comes from describeItem, falling back to listening_to with the app
            // name when the item gives no text.
            Intent shareIntent = null;
            int text;
            if (this.playlist != null) {
              ai = this.playlist.getItem(idx);
              if (ai != null) {
                String text1 = this.describeItem(ai);
                if (text1.length() == 0) {
                  text1 = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultIconId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text1);
              } else {
                text = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
              }
            } else {
              text = R.string.error_no_playlist;
              Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }

          handled = true;
          break;
        case 6:
          if (this.playlist != null) {
            ai = this.playlist.getItem(idx);
            if (ai != null) {
              // pendingTrackItem must be set before showDialog, because onPrepareDialog for dialog
              // 3 reads it to start the lookup.
              this.pendingTrackItem = ai;
              this.showDialog(3);
            }
          }

          handled = true;
          break;
        case 11:
          if (this.playlist != null) {
            ai = this.playlist.getItem(idx);
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
              // Download-then-play applies only to downloadable items that are not live streams;
              // other items are ignored silently.
              int requestCode = RequestCodes.next();
              Playlist playlist = this.playlist;
              String track = ai.title;
              // The PendingIntent built around this intent plays this index once the download
              // finishes; it carries the playlist id, the manager's action prefix and the title
              // when one exists.
              Intent trackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
              trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", idx);
              trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
              if (playlist != null) {
                trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
              }

              trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77777_PlaylistManager.getActionPrefix());
              if (track != null && !track.isEmpty()) {
                trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", track);
              }

              // A second PendingIntent, which starts the manager's load of
              // Radio77777_playlist.json, travels inside the play intent.
              Intent loadIntent = Radio77777_PlaylistManager.createLoadIntent(this, "Radio77777_playlist.json");
              // Each PendingIntent takes its own RequestCodes.next() value. Intents that differ
              // only in extras count as equal to the platform, so a reused request code with flags
              // 0 would return an earlier PendingIntent carrying its old extras.
              trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              playIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
              if (playIntent != null) {
                // A bound cache service is called directly; otherwise the cache service is started
                // with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                if (this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(ai.uri, false, true, playIntent);
                } else {
                  cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);
                  this.startService(cacheIntent);
                }

                Radio77777.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77777");
              } else {
                Toast.makeText(
                  this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              }
            }
          }

          handled = true;
          break;
        case 12:
          if (this.playlist != null) {
            ai = this.playlist.getItem(idx);
            // Plain download without autoplay; live streams and items that are not downloadable
            // are skipped.
            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.downloadDefault(ai.uri);
              } else {
                cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
              }
            }
          }

          handled = true;
          break;
        case 13:
          // Cancelling needs the bound cache service; no intent path exists for it here.
          if (this.playlist != null && this.audioCacheService != null) {
            ai = this.playlist.getItem(idx);
            if (ai != null) {
              this.audioCacheService.cancelDownload(ai.uri);
            }
          }

          handled = true;
          break;
        case 14:
        case 15:
          // Groups 14 and 15 both play the row directly.
          this.playTrack(idx);
          Radio77777.getEventName();
          this.getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio77777");
          handled = true;
          break;
        case 16:
          // Pause acts only when the row is the current track of the playlist the service owns;
          // otherwise the tap is ignored but still reported handled.
          if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
          }

          handled = true;
          break;
        case 17:
          if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
          }

          handled = true;
          break;
        case 18:
          if (this.audioService != null && this.playlist != null) {
            RecyclerView.Adapter adapter = null;
            boolean changed = false;
            // For the current track the service stops and the stored progress resets to 0; for
            // other rows only the progress resets, and only when the cache service is bound. The
            // list is redrawn only when something changed.
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
              this.audioService.playerType = AudioManager.STREAM_MUSIC;
              this.audioService.setAutoPlay(false);
              this.audioService.stopPlayback();
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemProgress(this.playlist.getUri(idx), 0);
              }

              changed = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUri(idx), 0);
              changed = true;
            }

            if (changed) {
              adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          handled = true;
          break;
        case 19:
          if (this.playlist != null) {
            ai = this.playlist.getItem(idx);
            if (ai != null) {
              if (this.audioCacheService != null) {
                // A bound cache service deletes the file directly; otherwise a DELETE intent asks
                // the started service to do it.
                this.audioCacheService.deleteCachedFile(ai.uri);
              } else {
                cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", ai.uri);
                this.startService(cacheIntent);
              }
            }
          }

          handled = true;
          break;
        // Unknown groups return super's answer directly rather than falling through to the
        // combined return.
        default:
          return super.onContextItemSelected(item);
      }
    }

    // Reached for handled groups and for item id -1; the latter is left to super.
    return handled || super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every receiver registration and removal goes through this local manager, so the broadcasts
    // never leave the app.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio77777_activity_title);
    // The controls stub is switched to the radio_controls layout and keeps no id of its own after
    // inflation.
    ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.radio_controls);
      controlStub.setInflatedId(View.NO_ID);

      View v;
      // inflate is called once; the loop body runs only when it returns null, hiding the stub, and
      // the break then leaves the loop.
      for (v = controlStub.inflate(); v == null; v = controlStub.inflate()) {
        controlStub.setVisibility(View.GONE);
        break;
      }
    }

    // Buttons are looked up only if not already cached, and each click goes to onClick.
    if (this.playButton == null) {
      this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (android.widget.ImageButton) this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler, since setHasFixedSize is called without a null check.
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Resolved once; a value already set is kept.
    if (this.defaultIconId == -1) {
      this.defaultIconId = AppUtils.getAppNameResId(this);
    }

    boolean pendingLoad = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending item means a lookup was cut off by recreation; this both lets dialog 3
      // restart it and makes the playlist load pass maxAge 0.
      pendingLoad = this.pendingTrackItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Reapplies the last status text so the title line does not go blank after rotation.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      // The refresh flags are restored so the menu, built later, can restore the progress action.
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The launch extra is read only on a fresh create, so a rotation does not replay the
      // auto-play.
      this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Opening from a notification, or from restored state, never starts track 0 automatically.
    this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
    // A new load starts only when the manager is idle. Expandable playlists are loaded from JSON,
    // and the rest are built here from the four resource arrays and shown at once.
    if (!Radio77777_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77777_track_types, R.array.Radio77777_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        this.startPlaylistLoad(!this.showingTrackInfo && !pendingLoad ? 86400000L : 0L);
      } else {
        // The builder's addTracks returns a builder, which is assigned back before source, modes
        // and id are set and build is called.
        Playlist.PlaylistExpander track = new Playlist.PlaylistExpander(this);
        track.folder = "Radio77777/radio_playlist_" + 15;
        track = track.addTracks(this, R.array.Radio77777_track_files, R.array.Radio77777_track_titles, R.array.Radio77777_track_descriptions, R.array.Radio77777_track_types);
        track.source = Playlist.PlaylistSource.AUTOMATIC;
        track.shuffleMode = this.getPlaylistMode();
        track.repeatMode = Playlist.RepeatMode.OFF;
        track.id = this.getClass().getName();
        this.playlist = track.build();
        this.refreshAdapter();
      }
    } else {
      // The manager is busy: no second job starts. A fresh create recomputes the flags, a
      // recreated screen keeps its restored ones, and refresh progress shows while an expansion
      // runs.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77777_track_types, R.array.Radio77777_track_files);
        this.needRefresh = this.playlistExpandable;
      }

      if (Radio77777_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // The volume keys control playback volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    // Rotation is read from the default display once per create.
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 tells applyColorTheme to take the text color from the toolbar theme.
    this.applyColorTheme(-1);
  }

  private void refreshAdapter() {
    if (this.recyclerView != null) {
      // The adapter is created once with this activity as click and context-menu listener; later
      // calls only swap in the new playlist.
      if (this.recyclerView.getAdapter() == null) {
        RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77777);
        this.recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter1 = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter1 != null) {
          adapter1.setPlaylist(this.playlist);
        }
      }

      // The scroll position is restored after every adapter update, including playlist reloads.
      this.restoreScrollPosition();
      if (this.playlist != null && this.audioService != null) {
        boolean same;
        // The same auto-play rule as the service connection callback, so whichever of the playlist
        // and the service arrives second starts playback. The return leaves early when nothing is
        // pending.
        if (this.autoPlayTrackIndex >= 0) {
          same = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
            this.playTrack(this.autoPlayTrackIndex);
          }

          this.autoPlayTrackIndex = -1;
        } else {
          if (!this.autoPlayOnStart) {
            return;
          }

          same = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
            this.playTrack(0);
          }
        }

        // Cleared after any attempt, so a later reload does not auto-play again.
        this.autoPlayOnStart = false;
      }

    }
  }

  private void setTrackTitle(String title) {
    // Recorded before the view lookup, so the text survives even if the view is not yet available.
    this.statusText = title;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.trackTitleText != null) {
      this.trackTitleText.setText(title);
    }

  }

  private void setTimeText(String time) {
    // The view is looked up lazily and cached; onStop does not clear this one, unlike the title
    // and seek bar.
    if (this.currentTimeText == null) {
      this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.currentTimeText != null) {
      this.currentTimeText.setText(time);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing shows, it is forced onto the toolbar with a share icon; otherwise the item is
    // removed.
    if (this.shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefresh holds, and a progress request made before the
    // menu existed is replayed now that the item is available.
    if (this.needRefresh) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshPending) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The result comes from MivorioActivity's three-argument overload.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    Playlist.ShuffleMode mode;
    Playlist.RepeatMode repeatMode;
    switch(itemId) {
      // This screen has no current-track jump; it only reports that there is none.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before reloading, so refreshAdapter scrolls back to the same
        // row afterwards.
        this.saveListPosition();
        this.requestPlaylistExpansion();
        Radio77777.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio77777");
        handled = true;
        break;
      // Shuffle items leave handled false, so super.onOptionsItemSelected also receives them.
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        this.setPlaylistMode(mode, null);
        break;
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        this.setPlaylistMode(mode, null);
        break;
      case R.id.repeat_mode_all:
        // Repeat items count as handled only when a playlist exists; otherwise they fall to super.
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          this.setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.share:
        String title = "";
        String shareMessage;
        // While the service has a track, its now-playing text is used unless it equals the
        // no_track string. For a remote track the uri follows after a space, giving for example
        // listening_to("X") plus " " plus the uri.
        if (this.audioService != null && this.audioService.hasTrack()) {
          shareMessage = this.audioService.getNowPlayingText();
          if (shareMessage != null && shareMessage.length() > 0 && !shareMessage.equals(this.getString(R.string.no_track))) {
            title = this.getString(R.string.listening_to, shareMessage);
          }

          AudioItem track = this.audioService.getCurrentItem();
          if (track != null && track.isRemote()) {
            if (title.length() > 0) {
              title = title + " ";
            }

            title = title + track.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current item is described; describeItem
          // already wraps the text in listening_to.
          title = this.describeItem(this.playlist.getCurrentItem());
        }

        shareMessage = title;
        // An empty text falls back to listening_to with the app name, so the share intent always
        // has text.
        if (title.length() == 0) {
          shareMessage = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultIconId));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareMessage);
        this.startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        // Stop is sent only when the service is known, but the item always counts as handled.
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        handled = true;
    }

    return handled || super.onOptionsItemSelected(item);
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only while a lookup is open, so onCreate can tell that one was pending.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    // The keys written here must match the ones onCreate reads back, including LastBad7Html.
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is captured only while the track info dialog and its view exist; otherwise
    // the restored field keeps its last value.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    // The refresh state is saved so the progress action comes back after recreation.
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the platform retains state across a configuration change; onPause clears it again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rereads the player type on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binding with the START action and BIND_AUTO_CREATE creates the service if needed; the flags
    // stop a second bind while one is pending or active.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
        AudioService.class);
      bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
      this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBindRequested) {
      // The boolean from bindService is stored, so onStop unbinds only when the bind was accepted.
      this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this,
        AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter temp;
    // Each receiver is registered once per start; the null checks prevent double registration, and
    // onStop sets the fields back to null.
    if (this.audioServiceReceiver == null) {
      temp = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
      temp.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
      temp.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
      temp.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
      temp.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
      temp.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, temp);
      }
    }

    // Ringtone outcomes from SetRingtoneService arrive on these two actions.
    if (this.setRingtoneReceiver == null) {
      temp = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
      temp.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
      temp.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, temp);
      }
    }

    // Playlist manager outcomes are LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR.
    if (this.playlistManagerReceiver == null) {
      temp = new IntentFilter("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_LOADED");
      temp.addAction("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      temp.addAction("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_SAVED");
      temp.addAction("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      temp.addAction("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.ERROR");
      temp.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, temp);
      }
    }

    // Shows whatever service state is known now; after a first start the connection callback
    // refreshes it again.
    this.updatePlaybackUi();
  }

  private void updatePlayButtons(boolean playingMode) {
    // Pause is shown only when the service is playing this playlist. Otherwise Play shows, using
    // GONE so only one button takes space.
    boolean playing = playingMode && this.isPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  private void updatePlaybackUi() {
    // Updates run only when this playlist owns the service, so another screen's playback never
    // shows here.
    if (this.audioService != null && this.isPlaylistPlaying()) {
      int element;
      if (this.audioService.hasTrack()) {
        // The title is set only while trackTitleText is uncached. onStop and playTrack clear that
        // field, so this acts as a one-time refresh after a restart or a new track.
        if (this.trackTitleText == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        // A position of -1 shows "0:00".
        element = this.audioService.getPosition();
        if (element != -1) {
          this.setTimeText(TimeFormatter.format(element));
        } else {
          this.setTimeText("0:00");
        }

        if (this.audioService.isPlaying() && this.currentTimeText != null) {
          // Removing the runnable before posting keeps a single one-second loop even when this
          // method runs repeatedly.
          this.currentTimeText.removeCallbacks(this.progressUpdater);
          this.currentTimeText.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }

      this.updatePlayButtons(this.audioService.isPlaying());
    }

  }

  private void saveListPosition() {
    if (this.layoutManager != null) {
      // No fully visible row gives -1, which is stored as 0.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      // These activity-private preferences hold the list position, apart from the shared mode
      // preferences in getPrefs.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (this.playlist != null) {
            // With a playlist, its playback state name and current index are stored alongside the
            // list position.
            AudioService.PlaybackState playerState = this.playlist.playbackState;
            edit.putString("playerState", playerState.name());
            int trackIndex = this.playlist.getCurrentIndex();
            edit.putInt("currentTrack", trackIndex);
          }

          edit.commit();
        }
      }
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here lets the list come back to the same row after the screen returns.
    this.saveListPosition();
    this.retainingInstance = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved only when it came through the manager and the manager is not already
    // saving or expanding.
    if (this.playlistExpandable && !Radio77777_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // The sync task is cancelled before the cache service goes away, and its loop checks
    // isCancelled on each item.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding also happens while a bind is still pending, and both flags are reset so onStart
    // binds again.
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    // The cache reference is cleared here because no disconnect callback follows an explicit
    // unbind.
    if (this.cacheBindRequested) {
      this.unbindService(this.cacheConnection);
      this.cacheBindRequested = false;
      this.audioCacheBound = false;
      this.audioCacheService = null;
    }

    // Blinking stops and the time text is forced visible, so it does not reappear hidden.
    if (this.blinker != null && this.currentTimeText != null) {
      this.blinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }

    // Receivers are unregistered and nulled so onStart can register fresh ones.
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // The title and seek bar views are dropped so they are looked up again, and the title re-read,
    // after the screen returns.
    this.trackTitleText = null;
    this.seekBar = null;
    // Progress shown while stopped would otherwise stay expanded when the screen returns.
    this.hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.action.SAVE", null, this, Radio77777_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77777_playlist.json");
    // The manager reads the playlist to save from its static current playlist, so it is published
    // before SAVE starts.
    Radio77777_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  private void showRefreshAction() {
    boolean needPending = true;
    // With no menu item yet, the request is kept in refreshPending, and onCreateOptionsMenu
    // expands it once the item exists.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      needPending = false;
    }

    // refreshPending ends true only when the menu was not available.
    this.refreshPending = needPending;
  }

  private void hideRefreshAction() {
    // Clearing refreshPending also cancels a request not yet shown.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshPending = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    String message;
    switch(id) {
      // Dialog 2 shows track info; its inflated view is kept in trackInfoView for
      // refreshTrackInfoView and for saving the scroll position.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Both closing paths clear showingTrackInfo so the dialog is not restored after
              // recreation.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      case 3:
        // Dialog 3 is an indeterminate progress dialog shown during a lookup.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        message = this.getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling acts only while a task is running: it cancels the task, forgets the item
            // and removes the managed dialog so the next showDialog(3) builds a new one.
            if (loaderTask != null) {
              loaderTask.cancel(true);
              loaderTask = null;
              pendingTrackItem = null;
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

  /**
   * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
   * dialog 2.
   */
  void refreshTrackInfoView() {
    String title;
      boolean hasTrackInfo = false;
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView tv = (TextView) this.trackInfoView
          .findViewById(R.id.title_text);
        if (tv != null) {
          // The title falls back to track_has_no_title when none is known.
          title = this.getString(R.string.track_has_no_title);
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            title = this.trackInfoTitle;
          }

          tv.setText(title);
        }

        // Each optional field shows or hides its heading, divider line and text together, using
        // GONE so hidden rows take no space.
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(this.trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(this.trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(this.trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(this.trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        // The description is the last row, and only it sets hasTrackInfo.
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(this.trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // Scroll restoring depends on this flag, so it happens only when a description is
            // shown.
            hasTrackInfo = true;
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        if (hasTrackInfo) {
          final ScrollView sv = (ScrollView) this.trackInfoView
            .findViewById(R.id.scrollview);
          if (sv != null) {
            // Posted so the scroll applies after the ScrollView has laid out its new content.
            sv.post(new Runnable() {
              @Override
              public final void run() {
                sv.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled each time it is shown; dialog 3 starts a new lookup each time it is
    // prepared.
    if (id == 2) {
      this.refreshTrackInfoView();
    } else if (id == 3) {
      AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null) {
        // Live streams go through StreamInfoTask unless the uri equals lastBadHtml, in which case
        // unknown stream info is shown without a request.
        if (trackItem.type.isLiveStream()) {
          if (this.isNewTrackInfo(trackItem.uri)) {
            this.pendingTrackItem = trackItem;
            Radio77777StreamInfoResultListener listener = new Radio77777StreamInfoResultListener(this, trackItem);
            StreamInfoTask task = new StreamInfoTask(listener);
            this.loaderTask = task;
            task.execute(new String[] { trackItem.uri });
          } else {
            // StreamInfo.unknown makes showTrackInfo fill only the title and description.
            this.showTrackInfo(trackItem, StreamInfo.unknown());
          }
        } else {
          this.pendingTrackItem = trackItem;
          TrackInfoCallback callback = new Radio77777TrackInfoCallbackImpl(this, trackItem);
          // Assets are read through an AssetFileDescriptor, and any other item goes to
          // RemoteInfoTask with its uri.
          if (trackItem.isAsset()) {
            AssetInfoTask asset = new AssetInfoTask(callback);
            this.loaderTask = asset;

            try {
              String assetPath = trackItem.uri;
              // The playlist folder is prefixed to the asset uri, or the default folder when there
              // is no playlist. For example "a.mp3" becomes "Radio77777/radio_playlist_15/a.mp3".
              String folder = this.playlist != null ? this.playlist.folder : "Radio77777/radio_playlist_" + 15;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }

              asset.execute(new AssetFileDescriptor[] {
                this.getAssets().openFd(assetPath) });
            } catch (IOException e) {
              // A missing asset ends the lookup and still posts the info display, so the progress
              // dialog does not hang.
              e.printStackTrace();
              this.loaderTask = null;
              this.pendingTrackItem = null;
              if (this.uiHandler != null) {
                this.uiHandler.post(new Radio77777ShowTrackInfoRunnable(this, trackItem));
              }
            }
          } else {
            RemoteInfoTask remote = new RemoteInfoTask(callback);
            this.loaderTask = remote;
            remote.execute(new String[] { trackItem.uri });
          }
        }
      } else if (this.uiHandler != null) {
        // No pending item, for example after the state was cleared, posts the error runnable
        // instead of starting a task.
        this.uiHandler.post(new Radio77777TrackInfoErrorRunnable(this));
      }
    }

  }

  private static boolean isStorageMounted() {
    // Ringtone files need external storage in the MEDIA_MOUNTED state.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void applyColorTheme(int textColor) {
    int themeId;
    // -1 means the text color is taken from the toolbar theme; any other value is used as given.
    if (textColor == -1) {
      themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.themeTextColor = textColor;
    }

    // The accent starts as the text color and is replaced only when a toolbar theme resolves.
    this.accentColor = this.themeTextColor;
    themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeTextColor);
    }

    // The play, pause and stop icons are tinted with SRC_IN so they take the text color, and the
    // title and time text are colored to match.
    ImageView view = (ImageView) this.findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) this.findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.themeTextColor);
    }

    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.themeTextColor);
    }

    view = (ImageView) this.findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
    }

  }

  private void setRingtoneFromItem(int position, int ringtoneType) {
    // The checks run in order: storage mounted, playlist present, valid index, not a live stream,
    // and a phone for the ringtone type. Each failure shows its own toast.
    if (isStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this
              .getString(R.string.unable_to_set_live_stream, this
                .getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
              .show();
          } else if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // A device without telephony cannot take a ringtone, though notification and alarm
            // sounds are still allowed.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
          } else {
            // The item, its folder and the type go to SetRingtoneService, which reports back by
            // broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this
        .getString(R.string.unable_to_set_no_external_storage, this
          .getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      this.playTrack(position);
      Radio77777.getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio77777");
    }
  }

  private void playTrack(int index) {
    if (this.playlist != null) {
      // The local index moves first, even if no service is bound.
      this.playlist.setCurrentIndex(index);
    }

    // The item is read through the adapter, so the index must be valid for the adapter's playlist.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      track = adapter.getItem(index);
    }

    // The service gets this playlist and the play intent with the index.
    if (track != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = AudioManager.STREAM_MUSIC;
      this.audioService.setAutoPlay(false);
      Intent startPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      startPlay.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
      this.startService(startPlay);
      // Clearing the cached view makes updatePlaybackUi fetch the new now-playing title.
      this.trackTitleText = null;
      // Unbound, the same intent is used to bind so the connection callback refreshes the UI;
      // bound, the UI refreshes immediately.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(startPlay, this.playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }

  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android M the write-settings permission needs no grant, so access counts as given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private void requestWriteSettings(final int requestCode, final int type) {
    // Stored first so onActivityResult can resume the request after the settings screen.
    this.pendingRequestCode = requestCode;
    this.pendingPermissionType = type;
    String msg = this.getString(R.string.write_settings_permission_request);
    this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingPermissionType = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system write-settings page for this package; the result returns with
            // request code 50.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingPermissionType = -1;
            break;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPermissionType = -1;
      }
    });
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // Entries are added only for a valid index, each using the index as item id and the group that
    // onContextItemSelected dispatches on.
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem ai = this.playlist.getItem(index);
      if (ai != null) {
        menu.setHeaderTitle(ai.title);
        // The track info entry appears only when the item exists, with the title as the menu
        // header.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires a phone, matching the check in setRingtoneFromItem.
      if (this.ringtoneAllowed && this.isPhoneCapable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Assumes a phone is present if TelephonyManager is unavailable. PHONE_TYPE_NONE means no
   * telephony.
   */
  private boolean isPhoneCapable() {
    boolean canMakePhoneCall = true;
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      canMakePhoneCall = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return canMakePhoneCall;
  }

  private boolean isNewTrackInfo(String htmlString) {
    // A null uri never counts as new.
    return htmlString != null && !htmlString.equals(this.lastBadHtml);
  }

  void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
    // The lookup is closed before anything else, so a saved state will not restart it.
    this.pendingTrackItem = null;
    this.loaderTask = null;
    if (this.uiHandler != null) {
      // The dialog work is posted to uiHandler, which lets lookup callbacks call this method.
      this.uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String lineBreak = System.getProperty("line.separator");
          // Known stream info adds the stream's song title and a summary of status and listener
          // figures; unknown info leaves only the item's title.
          if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            trackInfoTitle = track.title;
            String streamTitle = streamInfo.getSongTitle();
            if (streamTitle.length() > 0) {
              // With title "Radio" and stream title "Song" the result is "Radio", two line
              // separators, then "Song".
              trackInfoTitle = track.title + lineBreak + lineBreak + streamTitle;
            }

            // A status other than 0 reads as online.
            String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String info = status + lineBreak + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfoShoutcast = info;
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared, and the description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          // New info is shown from the top, and showingTrackInfo lets refreshTrackInfoView fill
          // the view when dialog 2 is prepared.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackInfo(track.uri);
        }
      });
    }

  }

  /** Ends a finished lookup, as showTrackInfo does first, so a saved state does not restart it. */
  void resetTrackInfo() {
    this.pendingTrackItem = null;
    this.loaderTask = null;
  }

  /** New trackInfo fields are shown from the top, as the lookup results set them. */
  void updateTrackInfoView() {
    this.trackInfoScrollY = 0;
  }

  // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist equals this activity's, its index is left alone. Otherwise
        // the new playlist must match the service's, or the method returns and the service keeps
        // its other playlist.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's index is kept only if it still points at the item the service is
          // playing; otherwise that item is found in the new playlist by identity, then by uri.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if (currentTrack != null) {
              // For example, a track at index 3 in the service's list that moved to 5 in the new
              // one makes 5 current.
              currentIndex = newPlaylist.indexOf(currentTrack);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index not found, -1, leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The playback state is copied so the list rows show the service's real state.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      // Reached also when the service held no playlist, so the service always ends with the new
      // one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = AudioManager.STREAM_MUSIC;
    }
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    // Parent reachability is delegated to the shared static checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activities come from the activity_000_classes resource array.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad is reloaded into the same layout onCreate used.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio77777_activity_title);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists react on restart: EXPANDED status triggers a new expansion,
    // SAVED reloads with a one-day max age, and any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio77777_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.requestPlaylistExpansion();
      } else if (status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
      }
    }

  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
    // A swatch of -1 means none was found; the controls' background keeps its color, while text
    // colors are still applied.
    if (swatchRgb != -1) {
      this.toolbarColor = swatchRgb;
      LinearLayout controlHolder = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controlHolder != null) {
        controlHolder.setBackgroundColor(this.toolbarColor);
      }
    }

    // textColor is passed through, so -1 here also falls back to the toolbar theme.
    this.applyColorTheme(textColor);
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its callback does not reach a destroyed screen.
    if (this.loaderTask != null) {
      this.loaderTask.cancel(true);
      this.loaderTask = null;
    }

    // References to the item and the service are dropped before the superclass tears down.
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 come from setRingtoneWhenPermitted, and pendingPermissionType holds the
    // item index. A denied or empty result just drops the request.
    switch(requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneFromItem(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared after every result, including codes handled by super.
    this.pendingRequestCode = -1;
    this.pendingPermissionType = -1;
  }

  /**
   * Reconciles the cache service's records for each playlist item with the files on disk and the
   * service's playback state, off the UI thread. It returns whether anything changed, and
   * onPostExecute redraws the list. activity must be assigned before execute, since doInBackground
   * dereferences it.
   */
  final class CacheSyncTask
    extends AsyncTask {
    Radio77777 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;
      // Both the playlist and the cache service must exist; otherwise changed stays false.
      Playlist currentPlaylist = activity.playlist;

      sync:
      {
        if (currentPlaylist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
          if (cacheService != null) {
            // connectionOk, read from NetworkState.isStorageAvailable, gates the file existence
            // checks.
            boolean connectionOk = NetworkState.isStorageAvailable();
            // networkOk, from NetworkState.isDownloadAllowed, gates resuming queued downloads.
            boolean networkOk = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
              boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
              // When another playlist owns the service, AudioItem.empty() is compared against
              // instead of a real item.
              AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
              int count = activity.playlist.size();
              changed = false;

              // Cancellation is checked on each item, so onStop can end the loop early.
              for (int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem track = activity.playlist.getItem(i);
                if (track != null) {
                  String uri = track.uri;
                  boolean isCurrentTrack = track.isSameAs(currentTrack);
                  // Only items the cache service tracks are checked against disk.
                  if (activity.audioCacheService.isTracked(uri)) {
                    CacheItem item = activity.audioCacheService.getCacheItem(uri);
                    // An item flagged cached whose file is missing, or that cannot be checked
                    // while storage is unavailable, loses its cached flag.
                    if (item.cached) {
                      boolean cacheOk = false;
                      if (connectionOk && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                        String path = activity.audioCacheService.getCachedPath(item.fileName);
                        cacheOk = new File(path).exists();
                      }

                      if (!cacheOk) {
                        activity.audioCacheService.setItemFlag(uri, false);
                        changed = true;
                      }
                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                      // An item marked DOWNLOADED but not flagged is flagged if its file exists
                      // and reset to NONE otherwise.
                      boolean cacheOk = false;
                      if (connectionOk && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                        String path = activity.audioCacheService.getCachedPath(item.fileName);
                        cacheOk = new File(path).exists();
                      }

                      if (cacheOk) {
                        activity.audioCacheService.setItemFlag(uri, true);
                      } else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }

                      changed = true;
                    }

                    CacheItem.CacheState state = item.state;
                    // Queued downloads resume when downloads are allowed, but only for
                    // downloadable items that are not live streams.
                    if (networkOk && state == CacheItem.CacheState.QUEUED) {
                      if (track.isDownloadable() && !track.type.isLiveStream()) {
                        activity.audioCacheService.downloadDefault(track.uri);
                      }
                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentTrack)) {
                      // A PLAYING or STREAMING mark left on an item that is not now playing is
                      // reset to STOPPED.
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }

                  // The current track's mark follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused.
                  if (playlistPlaying && isCurrentTrack) {
                    if (activity.audioService.isPlaying()) {
                      if (activity.audioService.isStreaming()) {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                      } else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                      }

                      changed = true;
                    } else if (activity.audioService.isPaused()) {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                      changed = true;
                    }
                  }
                }
              }
            } else {
              // Without a playback service only the file checks run; no playback marks change.
              int count = activity.playlist.size();
              changed = false;

              for (int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem track = activity.playlist.getItem(i);
                if (track != null) {
                  String uri = track.uri;
                  if (activity.audioCacheService.isTracked(uri)) {
                    CacheItem item = activity.audioCacheService.getCacheItem(uri);
                    if (item.cached) {
                      boolean cacheOk = false;
                      if (connectionOk && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                        String filepath = activity.audioCacheService.getCachedPath(item.fileName);
                        cacheOk = new File(filepath).exists();
                      }

                      // A cached item whose file still exists needs no change.
                      if (cacheOk) {
                        continue;
                      }

                      activity.audioCacheService.setItemFlag(uri, false);
                    } else {
                      // Items neither cached nor DOWNLOADED are left alone.
                      if (item.state != CacheItem.CacheState.DOWNLOADED) {
                        continue;
                      }

                      boolean cacheOk = false;
                      if (connectionOk && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                        String filepath = activity.audioCacheService.getCachedPath(item.fileName);
                        cacheOk = new File(filepath).exists();
                      }

                      if (cacheOk) {
                        activity.audioCacheService.setItemFlag(uri, true);
                      } else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }
                    }

                    // Every tracked item that reaches here has had its flag or status rewritten.
                    changed = true;
                  }
                }
              }
            }
            // Leaves the labeled block once the reconciliation has run.
            break sync;
          }
        }

        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when the task was not cancelled, something changed and a list
      // exists.
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

    @Override
    protected final void onCancelled() {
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
      if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless this playlist owns the service.
      if (Radio77777.this.isPlaylistPlaying()) {
        AudioService.PlaybackState state;
        if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
          intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
          // The STATE extra must name an AudioService.PlaybackState constant; otherwise valueOf
          // throws.
          state = AudioService.PlaybackState.valueOf(stateName);
          switch(state) {
            // Playing refreshes the UI, which restarts the progress loop, and stops blinking.
            case Playing:
              Radio77777.this.updatePlaybackUi();
              Radio77777.this.updatePlayButtons(true);
              if (Radio77777.this.blinker != null && Radio77777.this.currentTimeText != null) {
                Radio77777.this.blinker.stop();
                Radio77777.this.currentTimeText.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows Play and starts the blinking time.
            case Paused:
              Radio77777.this.updatePlayButtons(false);
              if (Radio77777.this.blinker != null) {
                Radio77777.this.blinker.start();
              }
              break;
            // Stopped resets the seek bar and time, shows Play, stops blinking, and blanks the
            // title unless it already shows no_track.
            case Stopped:
              if (Radio77777.this.seekBar == null) {
                Radio77777.this.seekBar = (android.widget.SeekBar) Radio77777.this.findViewById(R.id.seekbar);
              }

              if (Radio77777.this.seekBar != null) {
                Radio77777.this.seekBar.setProgress(0);
              }

              Radio77777.this.setTimeText("0:00");
              Radio77777.this.updatePlayButtons(false);
              if (Radio77777.this.blinker != null && Radio77777.this.currentTimeText != null) {
                Radio77777.this.blinker.stop();
                Radio77777.this.currentTimeText.setVisibility(View.VISIBLE);
              }

              if (Radio77777.this.statusText != null && !Radio77777.this.statusText.equals(Radio77777.this.getString(R.string.no_track))) {
                Radio77777.this.setTrackTitle("");
              }
              break;
            // Preparing shows the new title, shows Pause and resets progress to zero.
            case Preparing:
              if (Radio77777.this.audioService != null) {
                Radio77777.this.setTrackTitle(Radio77777.this.audioService.getNowPlayingText());
              }

              Radio77777.this.updatePlayButtons(true);
              if (Radio77777.this.blinker != null && Radio77777.this.currentTimeText != null) {
                Radio77777.this.blinker.stop();
                Radio77777.this.currentTimeText.setVisibility(View.VISIBLE);
              }

              if (Radio77777.this.seekBar != null) {
                Radio77777.this.seekBar.setProgress(0);
              }

              Radio77777.this.setTimeText("0:00");
              break;
            default:
              break;
          }

          // Every state change redraws the list so row indicators follow the service.
          RecyclerView.Adapter adapter = Radio77777.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          int progress;
          // SEEK_POSITION defaults to 0 when missing, and the seek bar is updated only when one
          // has been found.
          if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio77777.this.seekBar != null) {
              progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
              Radio77777.this.seekBar.setProgress(progress);
              Radio77777.this.setTimeText(TimeFormatter.format(progress));
            } else {
              progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
              Radio77777.this.setTimeText(TimeFormatter.format(progress));
            }
          } else {
            String nowPlayingText;
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
              // An empty now-playing text becomes no_track.
              if (nowPlayingText != null && nowPlayingText.length() != 0) {
                if (Radio77777.this.audioService != null) {
                  state = Radio77777.this.audioService.getPlaybackState();
                  // While stopped, a new text is blanked unless the title already shows no_track,
                  // so a stopped player does not keep showing a song.
                  if (state == AudioService.PlaybackState.Stopped && Radio77777.this.statusText != null && !Radio77777.this.statusText.equals(Radio77777.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                  }
                }
              } else {
                nowPlayingText = Radio77777.this.getString(R.string.no_track);
              }

              Radio77777.this.setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
              && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
              // Errors replace the title line with the message when one is given.
              nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
              if (nowPlayingText != null) {
                Radio77777.this.setTrackTitle(nowPlayingText);
              }
            }
          }
        }
      }

    }
  }

  /**
   * Applies playlist manager results: loaded or expanded playlists become the screen's playlist
   * with the saved modes, a missing saved playlist triggers an expansion, and errors end the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean repeat = false;
        // Decided before the playlist is replaced: the service is given the new playlist only when
        // it held none or one matching the old playlist.
        if (Radio77777.this.audioService != null && (Radio77777.this.audioService.getPlaylist() == null || Radio77777.this.audioService.getPlaylist().matches(Radio77777.this.playlist))) {
          repeat = true;
        }

        Playlist.RepeatMode repeatMode = Radio77777.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio77777.this.getPlaylistMode();
        // The loaded playlist is read from the manager's static current playlist.
        Playlist loaded = Radio77777_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Radio77777.this.playlist = loaded;
          Radio77777.this.playlist.repeatMode = repeatMode;
          Radio77777.this.playlist.shuffleMode = shuffleMode;
          // The service is synced before the adapter refresh, so any auto-play in refreshAdapter
          // sees the service's updated playlist.
          Radio77777.this.syncServicePlaylist(Radio77777.this.playlist);
          Radio77777.this.refreshAdapter();
          // The loaded playlist is saved back at once with the applied modes.
          Radio77777.this.savePlaylist();
          // audioService was non-null when the flag was set, so this relies on the service not
          // being dropped in between.
          if (repeat) {
            Radio77777.this.audioService.setPlaylist(Radio77777.this.playlist);
            Radio77777.this.audioService.playerType = AudioManager.STREAM_MUSIC;
          }

          Radio77777.this.updatePlaybackUi();
          if (Radio77777.this.audioService != null && Radio77777.this.isPlaylistPlaying() && Radio77777.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (Radio77777.this.blinker != null) {
              Radio77777.this.blinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so one is built by expansion.
        Radio77777.this.requestPlaylistExpansion();
      } else if ("net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same rule as the load path; no save follows, since the expansion was requested with
        // SAVE_AFTER_EXPANDING.
        boolean repeat = false;
        if (Radio77777.this.audioService != null && (Radio77777.this.audioService.getPlaylist() == null || Radio77777.this.audioService.getPlaylist().matches(Radio77777.this.playlist))) {
          repeat = true;
        }

        Playlist.RepeatMode repeatMode = Radio77777.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio77777.this.getPlaylistMode();
        Playlist expanded = Radio77777_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Radio77777.this.playlist = expanded;
          Radio77777.this.playlist.repeatMode = repeatMode;
          Radio77777.this.playlist.shuffleMode = shuffleMode;
          Radio77777.this.syncServicePlaylist(Radio77777.this.playlist);
          Radio77777.this.refreshAdapter();
          // audioService was non-null when the flag was computed.
          if (repeat) {
            Radio77777.this.audioService.setPlaylist(Radio77777.this.playlist);
            Radio77777.this.audioService.playerType = AudioManager.STREAM_MUSIC;
          }
        }

        // Refresh progress ends whether or not an expanded playlist was available.
        Radio77777.this.hideRefreshAction();
      } else if (!"net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "net.mivorio.dev278432.app406510.Radio77777.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant; otherwise valueOf throws.
        String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING changes the UI, ending the refresh progress; other error statuses
          // are ignored here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status) {
            case ERROR_EXPANDING:
              Radio77777.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }

    }
  }
}
