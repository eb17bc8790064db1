/*
 * Activity that lists a radio playlist in a RecyclerView and plays it through a bound
 * AudioService, with AudioCacheService bound alongside for downloads and per-item cache state. The
 * playlist is either built straight from resource arrays or, when those arrays make it expandable,
 * loaded or expanded by Radio128858_PlaylistManager, whose local broadcasts hand the result back
 * through PlaylistManagerReceiver. Button, list and menu actions mostly become intents started on
 * the audio or cache service. AudioServiceReceiver then updates the title, time text, progress and
 * play/pause buttons from the service's broadcasts, but only while the service holds this
 * playlist. Bindings and receivers are set up in onStart and released in onStop, and the track
 * info dialog state lives in fields that are saved and restored across recreation.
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
 * The activity is its own click listener for the control buttons and is passed three times to the
 * PlaylistAdapter built in updateList, for row clicks, row context menus and the adapter's
 * context.
 */
public class Radio128858 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it about this activity
    * with the "material" key.
    */
   private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar progressBar;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private View trackInfoView;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private String statusText;

   /**
    * audioBound is set only in onServiceConnected, while audioBindingStarted is set when
    * bindService is called. onStop unbinds if either is set, so a bind still waiting for its
    * connection is released, and onStart won't bind a second time.
    */
   private boolean audioBound = false;
   private boolean audioBindingStarted = false;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private CacheSession cacheRefresher;
   private Radio128858.CacheSyncTask cacheTask;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * When the connection arrives it reconciles the service's playlist with this one, then gives
    * any pending auto-play one chance to start.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder only carries a reference to the service, so audioService can be null here;
         // every use below checks for that.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         audioBound = true;
         refreshPlaybackUi();
         // A service already paused on this playlist stops the time label blinking, as the Paused
         // case in AudioServiceReceiver does.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) progressBlinker.stop();
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, is handed this playlist without
            // auto-play. A service whose playlist matches this one keeps its own instance: the
            // activity adopts it and points the adapter at it, so both sides share one Playlist
            // object.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;   // Synchronize
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
            // Auto-play may start only if the service is stopped, or is paused on a different
            // playlist. A service that is playing anything, or is paused on this playlist, is left
            // alone.
            boolean mayPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit index from the launch intent wins over the plain pending flag, which
            // plays track 0. Both are cleared after this one try whether or not a track starts, as
            // updateList also does, so whichever path first sees both a playlist and a service
            // consumes the request.
            if (autoPlayIndex >= 0) {
               if (mayPlay) playTrack(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (mayPlay) playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps pointing at the old instance until
         // onDestroy nulls it.
         audioBound = false;
      }
   };

   /**
    * Dispatches on the clicked view's id. A null view or an unknown id does nothing.
    */
   @Override
   public void onClick(View v) {
      if (v == null) return;
      int id = v.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // Play always hands this playlist to the service first, so pressing it takes the
            // service over from any other playlist. It starts at the playlist's current index, or
            // 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            // Action strings come from the bound service instance, and the intent targets that
            // instance's own class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null) index = playlist.getCurrentIndex();
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            startService(intent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio128858");
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // Previous and next move the service only when it holds this playlist. Otherwise only the
         // local current index moves and the list is redrawn to mark the new row, and no playback
         // starts.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The toggle is based on getPlaylistMode, which reads the stored preference before the
         // playlist field, so the saved choice decides which way it flips.
         Playlist.ShuffleMode newMode;
         String msg;
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            newMode = Playlist.ShuffleMode.SHUFFLE;
            msg = getString(R.string.audio_shuffle_is_on);
         } else {
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
            msg = getString(R.string.audio_shuffle_is_off);
         }
         setPlaylistMode(newMode, msg);
      } else if (id == R.id.indicator_repeat) {
         // These defaults apply only when the mode is none of the three cases: OFF is set, and
         // because setRepeatMode skips a null message no toast appears.
         Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
         String msg = null;
         // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode counts as
         // OFF, so the first tap in that case selects ONE_TRACK.
         switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
         case OFF:
            newMode = Playlist.RepeatMode.ONE_TRACK;
            msg = getString(R.string.repeating_current_song);
            break;
         case ONE_TRACK:
            newMode = Playlist.RepeatMode.ALL_TRACKS;
            msg = getString(R.string.repeating_all_songs);
            break;
         case ALL_TRACKS:
            newMode = Playlist.RepeatMode.OFF;
            msg = getString(R.string.repeat_is_off);
            break;
         }
         setRepeatMode(newMode, msg);
      }
   }

   /**
    * Order matters: the controls stub is inflated before the buttons are looked up, and the saved
    * state is read before any playlist is loaded, because it sets showingTrackInfo, refreshNeeded
    * and playlistExpandable, which the loading step uses.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio128858_activity_title);

      // The stub is filled with the radio_controls layout. With NO_ID as the inflated id, the
      // inflated root keeps the id from its own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) stub.setVisibility(View.GONE);
      }
      // Buttons missing from the layout stay null and are skipped. updatePlayPauseButtons looks
      // them up again later if needed.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) stopButton.setOnClickListener(this);

      // The list is assumed to exist in audio_main. setHasFixedSize tells RecyclerView that item
      // changes won't change its own size.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // appColor starts at -1 and is filled once from AppUtils.getAppNameResId. It is later passed
      // to AppUtils.getAppName for the fallback share text.
      if (appColor == -1) {
         appColor = AppUtils.getAppNameResId(this);
      }

      // gettingInfo records that a track info fetch was running when the state was saved, so a
      // load started below passes 0 instead of one day as the maximum age.
      boolean gettingInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) gettingInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setTrackTitle(statusText);
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean autoPlaying = false;
      Intent intent = getIntent();
      if (intent != null) {
         // The auto-play index is read only on a fresh launch, so a rotation doesn't replay the
         // track. An intent flagged fromNotification never sets autoPlayPending.
         if (savedInstanceState == null) autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         autoPlaying = intent.getBooleanExtra("fromNotification", false);
      }
      // For example, a fresh launch without fromNotification sets the flag, and track 0 plays once
      // both the playlist and the service are ready, provided the service is stopped or paused
      // elsewhere. A recreation or a notification launch leaves it false.
      autoPlayPending = (savedInstanceState == null) && !autoPlaying;

      // If the playlist manager is idle, an expandable playlist is reloaded from its JSON file
      // with a maximum age of 86400000 ms (24 hours, or 0 as noted above), and the result arrives
      // through PlaylistManagerReceiver. Otherwise the playlist is built synchronously from the
      // resource arrays and shown at once.
      if (!Radio128858_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio128858_track_types, R.array.Radio128858_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            loadPlaylist(showingTrackInfo || gettingInfo ? 0L : 86400000L);
         } else {
            // Shuffle comes from the stored preference while repeat starts at OFF. The id is the
            // class name, which is how later matches() checks can recognise this playlist in the
            // service.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio128858/radio_playlist_23";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio128858_track_files, R.array.Radio128858_track_titles, R.array.Radio128858_track_descriptions, R.array.Radio128858_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();
            updateList();
         }
      } else {
         // While the manager is busy, nothing new is started. A fresh launch still works out
         // whether the list is expandable, a recreated one keeps the saved flag, and a running
         // expansion shows the refresh progress.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio128858_track_types, R.array.Radio128858_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Radio128858_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);

      // The current display rotation is stored in lastRotation.
      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) lastRotation = display.getRotation();

      // -1 means no status bar color yet, so applyToolbarColor takes the text color from the
      // toolbar theme.
      applyToolbarColor(-1);
   }

   /**
    * A textColor of -1 means the swatch gave none, so the controls keep their background, though
    * the toolbar colors are still applied.
    */
   @Override
   protected void onToolbarSwatchReady(int textColor, int statusBarColor) {
      if (textColor != -1) {
         swatchColor = textColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) layout.setBackgroundColor(swatchColor);
      }
      applyToolbarColor(statusBarColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Delegates to the shared static checker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return checker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Parent class names come from the activity_000_classes string array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Each menu item's group id encodes the action and its item id carries the playlist index, so
    * onContextItemSelected can recover both. Invalid indexes get no menu items at all. With the
    * flags as initialised in this class, only share and, for a real item, track info are added.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int index) {
      if (playlist == null) return;
      if (!playlist.isValidIndex(index)) return;
      AudioItem item = playlist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the ringtone check in setAsRingtone.
      if (ringtoneEnabled && isPhoneAvailable()) {
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * The item id is the playlist index; -1 marks an item this activity didn't add, which goes to
    * super. Groups 11 to 19 are handled here but aren't added by onCreateContextMenu.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int groupId = item.getGroupId();
      int index = item.getItemId();
      if (index == -1) return super.onContextItemSelected(item);
      boolean handled = true;
      switch (groupId) {
      // Groups 1 to 3 differ only in type. Each first needs permission to write system settings;
      // without it the system settings screen is offered, and onActivityResult resumes with the
      // stored type and index.
      case 1:
         if (ringtoneEnabled) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(1, index);
            } else {
               showWriteSettingsDialog(1, index);
            }
         }
         break;
      case 2:
         if (notificationEnabled) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(2, index);
            } else {
               showWriteSettingsDialog(2, index);
            }
         }
         break;
      case 3:
         if (alarmEnabled) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(3, index);
            } else {
               showWriteSettingsDialog(3, index);
            }
         }
         break;
      // Sharing sends plain text through ACTION_SEND. A missing playlist or item only shows a
      // toast, because the intent then stays null.
      case 4:
         if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  // An item with no title and no URL gives "", which falls back to "listening to"
                  // plus the app name.
                  String text = buildListeningText(track);
                  if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) startActivity(intent);
         }
         break;
      // Groups 14 and 15 both play the chosen index through playTrack, which changes nothing
      // without a bound service or an adapter item.
      case 14:
      case 15:
         playTrack(index);
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Play", "Radio128858");
         break;
      // Pause, stop and reset act on the service only when it holds this playlist and the index is
      // the current one.
      case 16:
         if (audioService != null && playlist != null) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (isThisPlaylist && playlist.isCurrentIndex(index)) {
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      case 17:
         if (audioService != null && playlist != null) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (isThisPlaylist && playlist.isCurrentIndex(index)) {
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;
      // Reset stops playback only when the service holds this playlist and the index is current.
      // The cached progress of the chosen item goes back to 0 in either case, as long as the cache
      // service is bound.
      case 18:
         if (audioService != null && playlist != null) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            boolean changed = false;
            if (isThisPlaylist && playlist.isCurrentIndex(index)) {
               audioService.playerType = AudioManager.STREAM_MUSIC;
               audioService.setAutoPlay(false);
               audioService.stopPlayback();
               if (cacheService != null) cacheService.setItemProgress(playlist.getUri(index), 0);
               changed = true;
            } else if (cacheService != null) {
               cacheService.setItemProgress(playlist.getUri(index), 0);
               changed = true;
            }
            if (changed) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
         break;
      // Downloads only downloadable items that are not live streams. A bound cache service is
      // called directly; otherwise the cache service is started with a download intent, with
      // AUTOPLAY false.
      case 12:
         if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
               if (cacheService != null) {
                  cacheService.downloadDefault(track.uri);
               } else {
                  Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                  startService(cacheIntent);
               }
            }
         }
         break;
      // Download-then-play: a PendingIntent for AudioService's play action is built now, and the
      // cache service fires it once the file is ready.
      case 11:
         if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
               int requestCode = RequestCodes.next();
               Playlist playlistCopy = playlist;
               String title = track.title;
               Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
               audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
               audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
               // Along with the index, the play intent carries the playlist id, the manager's
               // action prefix and a second PendingIntent that reloads this playlist's JSON file,
               // so the service has what it needs to rebuild the playlist before playing.
               if (playlistCopy != null) audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistCopy.id);
               audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio128858_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
               }
               String playlistFilename = "Radio128858_playlist.json";
               Intent loadIntent = Radio128858_PlaylistManager.createLoadIntent(this, playlistFilename);
               // Each PendingIntent takes its own code from RequestCodes.next(), so the load
               // intent and the play intent don't replace each other.
               audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
               // The play PendingIntent is only created when both conditions above hold, so the
               // toast below fires only if getService itself returns null.
               PendingIntent pending = PendingIntent.getService(this, requestCode, audioIntent, 0);
               if (pending != null) {
                  if (cacheService != null) {
                     cacheService.downloadFile(track.uri, false, true, pending);
                  } else {
                     Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                     cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pending);
                     startService(cacheIntent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio128858");
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      case 13:
         // Cancelling works only through a bound cache service; with none bound this group does
         // nothing.
         if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) cacheService.cancelDownload(track.uri);
         }
         break;
      // Deletes the cached file, through the bound service or, failing that, with a DELETE intent.
      case 19:
         if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
               if (cacheService != null) {
                  cacheService.deleteCachedFile(track.uri);
               } else {
                  Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                  startService(cacheIntent);
               }
            }
         }
         break;
      // Group 6 only records the item and opens the spinner dialog; onPrepareDialog(3) starts the
      // actual fetch.
      case 6:
         if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
               pendingTrackItem = track;
               showDialog(3);
            }
         }
         break;
      default:
         handled = super.onContextItemSelected(item);
         break;
      }
      return handled;
   }

   /**
    * Records which sound type and track are pending, because the permission answer arrives later
    * in onRequestPermissionsResult. The type (1 ringtone, 2 notification, 3 alarm) doubles as the
    * request code, so a request with code 2 ends in setAsRingtone with TYPE_NOTIFICATION.
    */
   private void setRingtoneWithPermission(int ringtoneType, int index) {
      pendingPermissionRequest = ringtoneType;
      pendingPermissionValue = index;
      int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permission != PackageManager.PERMISSION_GRANTED) {
         // If the user has declined before, a rationale dialog comes first: OK asks again with the
         // stored code, and Cancel, dismissal or any other button clears the pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(
                  message,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingPermissionRequest = -1;
                           pendingPermissionValue = -1;
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(
                                 Radio128858.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingPermissionRequest);
                           break;
                        default:
                           pendingPermissionRequest = -1;
                           pendingPermissionValue = -1;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }
      } else {
         // With storage permission already granted, the sound is set now and the pending values
         // are cleared straight away.
         switch (ringtoneType) {
         case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionValue = -1;
      }
   }

   /**
    * Asks the playlist manager service to read the saved JSON file, passing maxAge as
    * MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
    * PlaylistManagerReceiver expand from the resources.
    */
   private void loadPlaylist(long maxAge) {
      String playlistFilename = "Radio128858_playlist.json";
      Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.LOAD", null, this, Radio128858_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; a back-press or
    * outside tap goes to cancelListener.
    */
   private void showPermissionDialog(
         String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Clears the fetch state on the calling thread, then does all dialog work on the handler's
    * thread, which is the thread that created the activity. Without the handler nothing is shown.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String shoutcast;
               // A null result or StreamInfo.unknown() gives a title-only view with no stream
               // section.
               if (info != null && info != StreamInfo.unknown()) {
                  String separator = System.getProperty("line.separator");
                  // The item title comes first and the stream's current song follows after a blank
                  // line, as in "Station", "", "Song".
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  StringBuilder sb = new StringBuilder();
                  // Any non-zero status shows as online. The section then has five lines: status,
                  // current and unique listeners, peak, max, and bitrate.
                  int status = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                  sb.append(getString(status)).append(separator)
                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                        .append(getString(R.string.metadata_bitrate, info.bitrate));
                  shoutcast = sb.toString();
               } else {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }
               // Artist, album and year are cleared because stream info has none, and the scroll
               // position resets so the dialog opens at the top.
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /** Ends a finished fetch, as showTrackInfo does first, so onSaveInstanceState stops saving it. */
   void dismissLoadingState() {
      trackInfoTask = null;
      pendingTrackItem = null;
   }

   /** New track info is shown from the top, as showTrackInfo does. */
   void updateTrackInfoFields() {
      trackInfoScrollY = 0;
   }

   // Carries the service's current track and state over to a newly loaded playlist.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         // Without a service playlist, the new playlist is simply handed over below.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service already holds the current playlist object's equal, only the playback
            // state is copied. Otherwise a service playlist that doesn't match the new one is left
            // alone and the method returns without handing anything over.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // The service's current index is used only if the item there is the service's
               // current item. If not, that item is looked up in the new playlist, by item and
               // then by URI. For example, with index 3 stale and the playing item at 5 in the new
               // list, 5 becomes current.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playback state so its rows show the right
            // status.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Any run that doesn't return early gives the service the new playlist, including when
         // the service had none.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = AudioManager.STREAM_MUSIC;
      }
   }

   /**
    * Sets the mode on both the local and the service playlist and stores its name, so
    * getPlaylistMode returns it from then on.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
      if (playlist != null) playlist.shuffleMode = mode;
      if (audioService != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
         }
      }
      // commit writes synchronously, so the preference is in place before the next getPlaylistMode
      // call.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Same pattern as setPlaylistMode, except that the service receives the mode through its own
    * setRepeatMode rather than through a field on its playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Exactly one of the two buttons is visible. Pause shows only while playing and while the
    * service holds this playlist; for example, music from another playlist still shows Play here.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isPlayingThisPlaylist();
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False for a null URL and for the URL whose info fetch last failed; lastFailedHtml
    * survives recreation through the saved state.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastFailedHtml);
   }

   /**
    * OK opens the system screen for changing system settings for this package, with request code
    * 50. onActivityResult picks the pending type and index up again from the fields set here.
    */
   private void showWriteSettingsDialog(int ringtoneType, int index) {
      pendingPermissionRequest = ringtoneType;
      pendingPermissionValue = index;
      String message = getString(R.string.write_settings_permission_request);
      showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingPermissionValue = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingPermissionRequest = -1;
                     pendingPermissionValue = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionValue = -1;
               }
            });
   }

   /**
    * One Toast is created lazily and reused, so a quick second message replaces the first instead
    * of queueing behind it.
    */
   private void showToast(String msg) {
      if (msg != null && msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Loads the content ad again once the base class signals a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

   /**
    * Codes 1 to 3 are the sound types used as request codes in setRingtoneWithPermission, and the
    * track comes from pendingPermissionValue. Any other code goes to super. The pending values are
    * cleared afterwards for every code and for refusals too.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionRequest = -1;
      pendingPermissionValue = -1;
   }

   /**
    * Code 50 returns from the system write-settings screen. If permission is now granted, the
    * stored request runs again through setRingtoneWithPermission, which goes on to the storage
    * permission step; if not, the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
               setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionValue);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * -1 means no color from the toolbar swatch, so the theme's toolbar text color is used when the
    * theme attribute resolves. Otherwise the given color is used directly.
    */
   private void applyToolbarColor(int statusBarColor) {
      if (statusBarColor == -1) {
         int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
         }
      } else {
         primaryColor = statusBarColor;
      }
      // secondaryColor defaults to primaryColor and becomes the theme's accent color only when the
      // theme attribute resolves.
      secondaryColor = primaryColor;
      int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
      }

      // The primary color tints the play, pause and stop icons and colours the title and time
      // text; views missing from the layout are skipped.
      ImageView image = (ImageView) findViewById(R.id.play);
      if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      image = (ImageView) findViewById(R.id.pause);
      if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView text = (TextView) findViewById(R.id.track_title);
      if (text != null) text.setTextColor(primaryColor);

      text = (TextView) findViewById(R.id.time_current);
      if (text != null) text.setTextColor(primaryColor);

      image = (ImageView) findViewById(R.id.stop);
      if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio128858_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * True only with a bound service and a local playlist that matches the service's playlist; most
    * UI updates depend on this check.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; setAsRingtone only passes those
    * three types.
    */
   private String getRingtoneTypeName(int type) {
      int message;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         message = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         message = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         message = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(message);
   }

   /**
    * Sets the manager's current playlist to a shell built with this activity's folder, modes and
    * id but no tracks added here. The manager then fills it from the resource arrays and saves it.
    * The result arrives as PLAYLIST_EXPANDED, at which point the refresh progress is hidden.
    */
   private void expandPlaylist() {
      String playlistFilename = "Radio128858_playlist.json";
      Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio128858_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio128858/radio_playlist_23";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio128858_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128858_track_files);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128858_track_titles);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128858_track_descriptions);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128858_track_types);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Checks run in a fixed order, each ending with a toast on failure: external storage must be
    * mounted, the index must give an item, the item can't be a live stream, and a ringtone needs a
    * phone radio. Only then is SetRingtoneService started with the item, folder and type.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType) {
      boolean mounted = isExternalStorageMounted();
      if (!mounted) {
         String typeName = getRingtoneTypeName(ringtoneType);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item = null;
      if (playlist != null) {
         if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
         }
         if (item != null) {
            if (item.type.isLiveStream()) {
               String typeName = getRingtoneTypeName(ringtoneType);
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
               return;
            }
            boolean phoneAvailable = isPhoneAvailable();
            if (!phoneAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            Intent intent = new Intent(Radio128858.this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The view is looked up on first use and cached; if the layout has none, calls do nothing.
    */
   private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * For example, title "Song", artist "A", year "1999" give "Song (A, 1999)", then a space and
    * the URL if the item has one. Without a title only the URL is used, and with neither, or a
    * null item, "" is returned.
    */
   private String buildListeningText(final AudioItem item) {
      String track = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Only present parts appear, comma-separated. For example, album "B" and year "2001"
            // with no artist give "Song (B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder sb = new StringBuilder(title);
               sb.append(" (");
               if (hasArtist) {
                  sb.append(artist);
                  if (hasAlbum) {
                     sb.append(", ").append(album);
                  }
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
               title = sb.toString();
            }
            track = title;
            // A remote item's URI follows after a space, e.g. "Song (A) http…"; local items add
            // nothing.
            if (item.isRemote()) {
               if (track.length() > 0) {
                  track = track + " ";
               }
               track = track + item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               track = item.uri;
            }
         }
      }
      // An empty result stays "" so callers can fall back to the app name instead of wrapping
      // nothing.
      return track.length() == 0 ? "" : getString(R.string.listening_to, track);
   }

   /**
    * The share item is pinned to the toolbar when showShareAction is set, and removed otherwise.
    * The refresh item is kept only when refreshNeeded is set, and a progress display asked for
    * before the menu existed (progressPending) is shown now.
    */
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
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Items marked not handled fall through to super. The shuffle items are always passed on after
    * the mode is set, and the repeat items are passed on when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
      // This activity keeps no separate current-track view, so this item always shows the "no
      // current track" toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      // The scroll position is saved first, then the playlist is expanded again from the
      // resources.
      case R.id.refresh:
         savePlaylistState();
         expandPlaylist();
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Refresh", "Radio128858");
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      case R.id.share: {
         String text = "";
         // Text is taken from the service whenever it has a track, whichever playlist that track
         // belongs to. Otherwise the local current item is used, and with neither the app name
         // fallback applies.
         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
               if (text.length() > 0) text = text + " ";
               text = text + audioItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildListeningText(playlist.getCurrentItem());
         }
         if (text.length() == 0) {
            text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
         }
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);
         break;
      }
      case R.id.shuffle_mode_off:
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;
      default:
         handled = false;
         break;
      }
      // super sees the item only when this method didn't handle it.
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Modes are stored in this named preferences file. Scroll and playback state use
    * getPreferences(0) instead, which is private to this activity.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
   }

   /**
    * A stored preference wins. Without one, the mode comes from the local playlist, then from the
    * service, then defaults to SEQUENTIAL; for example, with no preference and no playlist but a
    * bound service, the service's mode is returned.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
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
    * Unlike shuffle, repeat never consults the playlist or service; with no stored value it is
    * OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
      return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
   }

   /**
    * Scrolls to the row index saved by savePlaylistState, or to the top if none was saved.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
         int scrollIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
    * playlist's playback state and current index.
    */
   private void savePlaylistState() {
      if (layoutManager == null) return;
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(0);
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

   /**
    * Sets the local current index first. The item comes from the adapter, so nothing plays before
    * updateList has created it, and nothing plays without a bound service.
    */
   private void playTrack(int index) {
      if (playlist != null) playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = AudioManager.STREAM_MUSIC;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes refreshPlaybackUi set the title again, because it
         // writes the title only while that field is null.
         trackTitleView = null;
         // If the service isn't bound yet, the play intent is also used to bind it, so
         // onServiceConnected updates the UI once the connection arrives.
         if (!audioBound) {
            audioBindingStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * statusText is saved with the instance state and restored in onCreate, so the title survives
    * recreation.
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
    * Registered in onStart and set back to null in onStop, which is what lets onStart register
    * them again.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private int swatchColor;
   int appColor = -1;
   private int lastRotation = -1;
   private boolean retainingInstance;
   private boolean playlistExpandable;
   /**
    * Auto-play state from the launch intent; updateList or onServiceConnected consume it,
    * whichever first has both a playlist and a service.
    */
   private boolean autoPlayPending;
   private int autoPlayIndex = -1;
   /**
    * True when a refresh progress was asked for before the menu item existed; onCreateOptionsMenu
    * shows it then. It is saved across recreation.
    */
   private boolean progressPending;
   private Toast toast = null;
   /**
    * True while the track info dialog (id 2) is showing. It is saved so the fields and the
    * dialog's scroll position are kept.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is saved as a Parcelable, so when the managed
    * spinner dialog is restored, onPrepareDialog(3) can start the fetch again.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   /**
    * Checked by isNewHtml and kept across recreation; volatile makes a write from any thread
    * visible to the next read.
    */
   volatile String lastFailedHtml;
   int trackInfoScrollY;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item, so showRefreshAction and
    * hideRefreshAction work only once the menu exists.
    */
   private MenuItem refreshMenuItem;
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * Decides whether the refresh item stays in the options menu; set when the playlist is
    * expandable.
    */
   private boolean refreshNeeded;

   private AudioCacheService cacheService;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * On connect it switches the cache service's current file, then loads this activity's cache
    * file if one is there.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.switchCurrentFile("audio_cache.dat");
         cacheService.loadFileIfAvailable("Radio128858_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheRefresher = null;
      }
   };

   /**
    * -1 means no request is pending. Both are set together and cleared together after each answer.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionValue = -1;
   /**
    * Reloaded from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Each flag gates both adding its context menu item and handling it.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;

   /**
    * Polls the service once a second while it is playing and reschedules itself only in that case,
    * so pausing or stopping ends the loop. A position of -1 shows as 0:00. It is started by
    * refreshPlaybackUi and removed in onStop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) return;
         if (progressBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
               progressBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               progressBar.setProgress(position);
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               progressBar.postDelayed(this, 1000L);
            }
         } else {
            int position = audioService.getPosition();
            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               timeCurrentView.postDelayed(this, 1000L);
            }
         }
      }
   };
   /**
    * Toggled on each blink, so the time label alternates between visible and invisible.
    */
   private boolean labelBlinkVisible = false;

   /**
    * Created together with the activity, so posted runnables run on that thread; the track info
    * callbacks use it to reach the dialogs.
    */
   private final Handler handler = new Handler();

   private String getAnalyticsEvent() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Blinks the time label by flipping its visibility on each tick. It starts on Preparing,
    * Playing and Stopped broadcasts, stops on Paused and in onDestroy, and skips ticks while there
    * is no time view.
    */
   private Blinker progressBlinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            labelBlinkVisible = !labelBlinkVisible;
         }
      }
   });

   /**
    * Reconciles the cache service's records with the files on disk and with the service's playback
    * state, for each playlist item. It runs on a background thread and reads the host's fields
    * directly, so host must be set before execute. It returns whether anything changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio128858 host;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean dataChanged = false;
         if (host.playlist != null && host.cacheService != null) {
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean isConnected = NetworkState.isConnected();
            if (host.audioService != null) {
               boolean isThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());
               // When the service holds another playlist, no row may be treated as the playing
               // one; isSamePlayerItem is always combined with isThisPlaylist below, so its value
               // doesn't matter then.
               AudioItem audioItem = (isThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());
               int sz = host.playlist.size();
               for (int i = 0; i < sz; i++) {
                  if (isCancelled()) break;
                  AudioItem playlistItem = host.playlist.getItem(i);
                  if (playlistItem != null) {
                     String uri = playlistItem.uri;
                     boolean isSamePlayerItem = playlistItem.isSameAs(audioItem);
                     if (host.cacheService.isTracked(uri)) {
                        CacheItem item = host.cacheService.getCacheItem(uri);
                        // An item flagged as cached keeps its flag only if its file exists;
                        // otherwise the flag is cleared.
                        if (item.cached) {
                           boolean fileExists = false;
                           // The cached file is only looked up while the storage is available.
                           // Otherwise it counts as missing, so flagged items lose their flag and
                           // DOWNLOADED items drop to NONE.
                           if (storageAvailable) {
                              if (host.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                 File file = new File(host.cacheService.getCachedPath(item.fileName));
                                 if (file.exists()) fileExists = true;
                              }
                           }
                           if (!fileExists) {
                              host.cacheService.setItemFlag(uri, false);
                              dataChanged = true;
                           }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                           // A DOWNLOADED item without the flag gets the flag if its file exists,
                           // and drops to NONE if not. Either way the list is redrawn.
                           boolean fileExists = false;
                           if (storageAvailable) {
                              if (host.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                 File file = new File(host.cacheService.getCachedPath(item.fileName));
                                 if (file.exists()) fileExists = true;
                              }
                           }
                           if (fileExists) {
                              host.cacheService.setItemFlag(uri, true);
                           } else {
                              host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           dataChanged = true;
                        }
                        CacheItem.CacheState state = item.state;
                        // Queued items start downloading again only while connected. In every
                        // other case a PLAYING or STREAMING record that isn't the service's
                        // current item becomes STOPPED.
                        if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
                           if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                              host.cacheService.downloadDefault(playlistItem.uri);
                           }
                        } else {
                           if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isSamePlayerItem)) {
                              host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              dataChanged = true;
                           }
                        }
                     }
                     // The service's current item takes its status from live service state:
                     // STREAMING or PLAYING while playing, PAUSED while paused. A stopped service
                     // leaves the record as it is.
                     if (isThisPlaylist && isSamePlayerItem) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           dataChanged = true;
                        } else if (host.audioService.isPaused()) {
                           host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           dataChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the file checks run; playback states aren't
               // touched.
               int sz = host.playlist.size();
               for (int i = 0; i < sz; i++) {
                  if (isCancelled()) break;
                  AudioItem playlistItem = host.playlist.getItem(i);
                  if (playlistItem != null) {
                     String uri = playlistItem.uri;
                     if (host.cacheService.isTracked(uri)) {
                        CacheItem item = host.cacheService.getCacheItem(uri);
                        if (item.cached) {
                           boolean fileExists = false;
                           if (storageAvailable) {
                              if (host.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                 File file = new File(host.cacheService.getCachedPath(item.fileName));
                                 if (file.exists()) fileExists = true;
                              }
                           }
                           if (!fileExists) {
                              host.cacheService.setItemFlag(uri, false);
                              dataChanged = true;
                           }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = false;
                           if (storageAvailable) {
                              if (host.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                 File file = new File(host.cacheService.getCachedPath(item.fileName));
                                 if (file.exists()) fileExists = true;
                              }
                           }
                           if (fileExists) {
                              host.cacheService.setItemFlag(uri, true);
                           } else {
                              host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           dataChanged = true;
                        }
                     }
                  }
               }
            }
         } else if (host.playlist != null) {
            AudioCacheService service = host.cacheService;
         }
         return dataChanged;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground always returns a Boolean. A cancelled task doesn't redraw the list.
         Boolean changed = (Boolean) result;
         if (!isCancelled()) {
            if (changed.booleanValue() && host.recyclerView != null) {
               RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Handles the audio service's local broadcasts, which onStart registers. Nothing happens unless
    * the service currently holds this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) return;
         if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
            String stateValue = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
            intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
            // The state extra must name an AudioService.PlaybackState constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
            switch (state) {
            // Paused shows Play and stops the blink. Preparing, Playing and Stopped restart the
            // blink and force the label visible, since the blinker may have left it hidden.
            case Paused:
               updatePlayPauseButtons(false);
               if (progressBlinker != null) progressBlinker.stop();
               break;
            // Preparing shows the service's now-playing text and resets progress to 0:00 before
            // the new track reports its position.
            case Preparing:
               if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               if (progressBlinker != null && timeCurrentView != null) {
                  progressBlinker.start();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               if (progressBar != null) progressBar.setProgress(0);
               setTimeText("0:00");
               break;
            // The seek bar is looked up again because onStop drops it. The title is cleared unless
            // it already shows the "no track" text.
            case Stopped:
               if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
               if (progressBar != null) progressBar.setProgress(0);
               setTimeText("0:00");
               updatePlayPauseButtons(false);
               if (progressBlinker != null && timeCurrentView != null) {
                  progressBlinker.start();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            // refreshPlaybackUi also restarts the once-a-second progress polling.
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               if (progressBlinker != null && timeCurrentView != null) {
                  progressBlinker.start();
                  timeCurrentView.setVisibility(View.VISIBLE);
               }
               break;
            default:
               break;
            }
            // Every state change redraws the list, so row icons follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String track = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
            // Empty text shows "no track". While the service is stopped and the title shows
            // anything else, it is cleared instead, matching the Stopped case above.
            if (track == null || track.length() == 0) {
               track = getString(R.string.no_track);
            } else if (audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
               track = "";
            }
            setTrackTitle(track);
         } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
            // Errors are shown in the title line; a broadcast without a message changes nothing.
            String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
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

   /**
    * Applies the playlist manager's results. The loaded or expanded playlist is read from
    * Radio128858_PlaylistManager.getCurrentPlaylist(), not from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before the playlist is replaced. The service gets the new list only
            // if it is bound and has no playlist, or has one matching the old local playlist; for
            // example, a service playing another activity's list keeps it.
            boolean sendToService = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               sendToService = false;
            }
            // Repeat comes from getRepeatMode() on a loaded playlist, and shuffle comes from
            // getPlaylistMode().
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio128858_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncWithServicePlaylist carries the service's current track and state over before
               // the list is drawn.
               syncWithServicePlaylist(playlist);
               updateList();
               // The freshly loaded playlist is written back to the JSON file with the modes
               // applied above.
               savePlaylist();
               if (sendToService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioManager.STREAM_MUSIC;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (progressBlinker != null) {
                        progressBlinker.stop();
                     }
                  }
               }
            }
         } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved file, the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as the loaded case, except nothing is saved here, because expandPlaylist
            // already asked the manager to save after expanding.
            boolean sendToService = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               sendToService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio128858_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               updateList();
               if (sendToService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioManager.STREAM_MUSIC;
               }
            }
            // The refresh progress is hidden even when no playlist came back.
            hideRefreshAction();
         } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
               // the progress.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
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
    * Builds the adapter once and afterwards only swaps its playlist. Pending auto-play is tried
    * here only while the service is stopped, or is paused on another playlist. Either way the
    * flags are cleared, so it is tried once.
    */
   private void updateList() {
      // Does nothing before onCreate has found the list.
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio128858);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // The saved scroll position is applied each time the playlist is shown or replaced.
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !isThisPlaylist)) {
               playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !isThisPlaylist)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Dialog 3 is the spinner shown while track info is fetched, and dialog 2 shows the result.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case 3:
         ProgressDialog spinner = new ProgressDialog(this);
         dialog = spinner;
         spinner.setMessage(getString(R.string.getting_track_info));
         spinner.setIndeterminate(true);
         // Cancelling the spinner cancels the running fetch and drops the pending item, so a later
         // save doesn't restart it.
         spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
               }
            }
         });
         break;
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         // Kept in a field so resetTrackInfoView and onSaveInstanceState can reach its child
         // views.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         builder.setView(trackInfoView);
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
               // OK and cancel both clear the flag, so the dialog isn't saved as showing.
               showingTrackInfo = false;
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
               showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      default:
         dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For the spinner this starts the fetch chosen by the item's kind. For the result dialog it
    * fills the view from the trackInfo* fields.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case 3:
         if (pendingTrackItem != null) {
            final AudioItem item = pendingTrackItem;
            // Live streams fetch stream info through StreamInfoTask. Other items read file
            // metadata: from an asset file descriptor for assets, or from the URI otherwise.
            if (item.type.isLiveStream()) {
               // A stream URL whose last fetch failed isn't fetched again; it goes
               // straight to the title-only view.
               if (isNewHtml(item.uri)) {
                  final StreamInfoTask.ResultListener listener = new Radio128858StreamInfoResultListener(this, item);
                  pendingTrackItem = item;
                  StreamInfoTask task = new StreamInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(item.uri);
               } else {
                  showTrackInfo(item, StreamInfo.unknown());
               }
            } else {
               pendingTrackItem = item;
               // For non-stream items title and description come from the item, and artist, album
               // and year from the returned info (empty when there is none).
               final TrackInfoCallback listener = new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     String title = item.title;
                     if (title == null) title = "";
                     trackInfoTitle = title;
                     trackInfoArtist = info != null ? info.artist : "";
                     trackInfoAlbum = info != null ? info.album : "";
                     trackInfoYear = info != null ? info.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  }
               };
               // Asset paths are prefixed with the playlist folder, or with the built-in folder
               // when there is no playlist. For example, "a.mp3" opens
               // "Radio128858/radio_playlist_23/a.mp3".
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     String url = item.uri;
                     String folder = playlist != null ? playlist.folder : "Radio128858/radio_playlist_23";
                     if (folder != null && !"".equals(folder)) url = folder + "/" + url;
                     task.execute(getAssets().openFd(url));
                  } catch (IOException e) {
                     // If the asset can't be opened, the fetch state is cleared and a title-only
                     // view is shown through showTrackInfo.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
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
                  // Any other item is read from its URI by RemoteInfoTask, with the same callback.
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(item.uri);
               }
            }
         } else {
            // With no pending item, for example a spinner restored after its fetch finished, the
            // spinner is removed on a later handler pass rather than directly here.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               });
            }
         }
         break;
      case 2:
         resetTrackInfoView();
         break;
      }
   }

   /** Dialog 2 shows the trackInfo* fields; onPrepareDialog(2) and the track info pieces call this. */
   void resetTrackInfoView() {
         if (showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
               String title = "";
               // An empty title shows the "no title" text. Each other section appears, with its
               // heading and rule, only when its text isn't empty, and is otherwise set to GONE.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  title = trackInfoTitle;
               } else {
                  title = getString(R.string.track_has_no_title);
               }
               text.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (text != null) text.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (text != null) text.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (text != null) text.setVisibility(View.GONE);
            }
            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (text != null) text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied after layout through post, and only when
                  // there is a description to scroll.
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
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (text != null) text.setVisibility(View.GONE);
            }
         }
   }

   /**
    * The audio service is bound once per start. The cache bind result is recorded so onStop
    * unbinds only a bind that was accepted. The three local receivers are registered only when
    * their fields are null.
    */
   @Override
   public void onStart() {
      super.onStart();
      Intent intent;
      playerType = PodcastPreferences.getPlayerType(this);
      if (!audioBound && !audioBindingStarted) {
         audioBindingStarted = true;
         intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
         intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // If bindService refuses, the flag stays false and the bind is tried again on the next
      // onStart.
      if (!cacheBindRequested) {
         cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio128858.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Updates the controls at once if an earlier binding already gave a service.
      refreshPlaybackUi();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * The scroll position is saved on every pause so restoreScrollPosition can return to it.
    */
   @Override
   public void onPause() {
      super.onPause();
      savePlaylistState();
      retainingInstance = false;
   }

   /**
    * The manager reads the playlist from setCurrentPlaylist, since the intent carries only the
    * file name.
    */
   private void savePlaylist() {
      String playlistFilename = "Radio128858_playlist.json";
      Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio128858.PlaylistManager.action.SAVE", null, this, Radio128858_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", playlistFilename);
      Radio128858_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Teardown mirrors onStart: the playlist is saved if expandable and the manager isn't already
    * saving or expanding, background work and progress polling stop, both services are unbound and
    * all three receivers are unregistered.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Radio128858_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
      if (audioBound || audioBindingStarted) {
         unbindService(audioConnection);
         audioBound = false;
         audioBindingStarted = false;
      }
      if (cacheBindRequested) {
         unbindService(cacheConnection);
         cacheBindRequested = false;
         cacheBound = false;
         cacheService = null;
      }
      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Dropping these cached views makes the next refresh look them up again and set the title
      // again.
      trackTitleView = null;
      progressBar = null;
      hideRefreshAction();
   }

   /**
    * Cancels any running track info fetch and drops the service reference before the base class
    * finishes.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      if (progressBlinker != null) progressBlinker.stop();
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Before Android 6.0 (API 23) no separate permission is needed to write system settings, so
    * this is always true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing telephony manager counts as available; only PHONE_TYPE_NONE counts as no phone.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony == null) return true;
      return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Marks a configuration-change recreation in progress; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys must match the reads in onCreate. The dialog's scroll offset is taken from the live
    * view only while it is showing; otherwise the last stored value is saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastFailedHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * On return to an expandable playlist, the manager's stored status decides the next step:
    * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio128858_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   /**
    * Expands the refresh item's action view to show progress. If the menu doesn't exist yet,
    * progressPending stays true so onCreateOptionsMenu shows it later.
    */
   private void showRefreshAction() {
      boolean done = true;
      if (refreshMenuItem != null) {
         done = false;
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      progressPending = done;
   }

   /**
    * Collapses the progress view if the menu exists, and always clears the pending request.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * Updates the controls only while the service holds this playlist. The title is set only when
    * the cached title view is null, which is after playTrack or onStop.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String time = "0:00";
            if (position != -1) {
               time = TimeFormatter.format(position);
            }
            setTimeText(time);
            // Any pending updater is removed before a new one is posted, so only one polling loop
            // runs.
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
    * goes through playTrack.
    */
   @Override
   public void onItemClick(int position) {
      if (position < 0) return;
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio128858");
   }
}
