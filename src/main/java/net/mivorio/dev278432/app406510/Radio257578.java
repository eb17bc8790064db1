/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, binds to an AudioService
 * for playback and an AudioCacheService for downloads, and obtains its Playlist from
 * Radio257578_PlaylistManager. The playlist is either built directly from resource arrays or
 * loaded from, or expanded into, a JSON file by the manager service. Each result comes back as a
 * local broadcast to PlaylistManagerReceiver, which adopts the manager's current playlist,
 * reapplies the saved shuffle and repeat modes and syncs it with the service. AudioServiceReceiver
 * mirrors the playback state into the controls. Context menu actions cover track info dialogs,
 * ringtone setting behind two permission steps, sharing and cache downloads.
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
import java.lang.ref.WeakReference;

/**
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service
 * fields can be null whenever the screen is not started. Every handler that touches audioService
 * or audioCacheService therefore checks for null first. The class is also the click listener for
 * the play, pause and stop buttons and the adapter's item click and context menu callback.
 */
public class Radio257578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys used by onSaveInstanceState to store, and by onCreate to read back, the track info
     * dialog text, its scroll offset, the lookup in progress, the status line and the refresh
     * flags. If a key is renamed on only one side, that value is silently lost when the activity
     * is recreated.
     */
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String StatusText = "StatusText";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2
     * shows the filled-in info dialog and 3 is the progress dialog whose preparation starts the
     * lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * A value of -1 means the app name resource has not been resolved yet; onCreate resolves it
     * once, and the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * cacheServiceBound is set by cacheServiceConnection. cacheBindRequested holds the boolean
     * that bindService returned, and onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The list on screen. The playlist manager broadcasts replace it, and onServiceConnected swaps
     * in the service's own instance when the two match, so both sides share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Writes the shuffle mode to three places: the screen's playlist, the service's playlist and
     * the PLAYLIST_MODE preference. getPlaylistMode reads the preference first, so it is the value
     * that survives a restart. A toast appears only for a non-empty message, and the options menu
     * passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that getPlaylistMode can restore it with valueOf.
                // Renaming a constant would make valueOf throw IllegalArgumentException for a
                // value saved earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Second step of setting a sound, after the WRITE_SETTINGS check. Request codes 1, 2 and 3
     * stand for ringtone, notification and alarm. The code and track index are stored in the
     * pending fields first, because the dialog and onRequestPermissionsResult complete the action
     * later and read them from there.
     */
    private void setRingtoneWithPermission(int requestCode, int manualIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = manualIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the request first. OK
            // asks for the permission, while Cancel, any other button or a dismissal clears both
            // pending fields to -1, so a later result finds nothing to do.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257578.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We provide an explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so
                                        // onRequestPermissionsResult receives the same 1, 2 or 3
                                        // and maps it to a ringtone type.
                                        ActivityCompat.requestPermissions(Radio257578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // We can request permission
                ActivityCompat.requestPermissions(Radio257578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The permission is already held, so no callback will follow: the action runs at
                // once and the pending fields are cleared right after. A request code other than 1
                // to 3 does nothing here.
                case 1:
                    setRingtone(manualIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(manualIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(manualIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the playlist from the JSON file, accepting stored data up
     * to maxAgeMillis old. onCreate passes 0 on a configuration change and 24 * 60 * 60 * 1000 =
     * 86,400,000 ms otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Load from internal storage
        Intent manager_intent = new Intent("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.LOAD", null,
                this, Radio257578_PlaylistManager.class);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257578_playlist.json");
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(manager_intent);
    }

    /**
     * Inflated anew each time onCreateDialog builds dialog 2. prepareTrackInfoDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved across recreation and applied
     * by a post in prepareTrackInfoDialog, and every new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the info dialog. setStreamTrackInfo fills it for live streams and
     * TrackInfoListener for other items, and the bundle keeps it. An empty or null field hides its
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up. A non-null value means a lookup is pending, and it
     * is saved under GettingTrackInfo so that onCreate treats the next start as a configuration
     * change.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by StreamInfoListener.onError and read by isDifferentHtml, which compares a uri
     * against it. Declared volatile so a write from one thread is visible to a read on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment a lookup completes until the info dialog's OK button or a cancel.
     * prepareTrackInfoDialog fills the view only while it is true, and onCreate restores it to
     * reopen the dialog state.
     */
    boolean showingTrackInfo;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * Whether the track type and file arrays need expansion through the manager service. It
     * decides between loading and building in onCreate, saving in onStop and refreshing in
     * onRestart, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records a
     * spinner request that arrived before the menu existed, so that onCreateOptionsMenu can show
     * it later.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed; showRefresh and hideRefresh check it.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257578_activity_title);
    }

    /**
     * serviceBindRequested keeps onStart from binding twice before the connection arrives, and
     * serviceBound is set once it does. onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Gate both the context menu entries and their handlers. Only sharing is on by default, so the
     * ringtone, notification and alarm entries appear only if these flags are changed.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the time blink; each Blinker tick applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper. Lookup
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * autoPlayTrackIndex holds the AutoPlayTrack intent extra from a fresh start, with -1 meaning
     * none. autoPlayPending is true on a fresh start that did not come from a notification.
     * refreshList and onServiceConnected both consume these two fields, whichever can act first.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * The pause button shows only while the service is playing this screen's playlist, and the
     * play button shows in every other case, including playback of another list. The buttons are
     * looked up lazily and either may be missing from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id. A null view is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist. Nothing happens before the service
            // is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                // Records a Play event under fixed category, action and label strings.
                Analytics.logEvent("Radio", "Play", "Radio257578");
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
            // When the service is on this playlist, the service steps back itself. Otherwise only
            // the local cursor moves and the rows are redrawn, so the highlight changes without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Same rule as previous: the cursor advances locally in MANUAL mode unless the
                // service owns playback of this list.
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // getPlaylistMode gives the saved preference priority, so the toggle flips the
            // persisted mode even when the in-memory playlist differs.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap turns on repeat for one track.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Looks up the time view lazily, and ignores the call when the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still stores the
     * latest line and onCreate can show it again.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * -1 means no permission flow is pending. These fields carry the request code (1 to 3) and the
     * track position across the permission dialogs, the settings screen and their callbacks, and
     * every path that ends the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other one is played and logged as a Play event.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio257578");
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state
     * for every playlist item, off the UI thread. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case. Everything is read through the activity
     * field, so it must reference the owning screen before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257578 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi;

                // Queued downloads start only when the device is on wifi.
                wifi = NetworkState.isWifi();

                AudioService service = activity.audioService;
                if (service != null) {
                    // ci is the service's current item only when the service plays a playlist that
                    // matches this one. Otherwise AudioItem.empty() is what each item is compared
                    // against.
                    boolean forPlaylist = activity.playlist.matches(service.getPlaylist());
                    AudioItem ci = forPlaylist ? service.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checking isCancelled on each step stops the scan early; the changes made so
                    // far are still reported.
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentMatch = item.isSameAs(ci);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(uri);
                            // A flagged entry keeps its flag only while the cached file exists.
                            if (info.cached) {
                                boolean okay = activity.isCachedFileAvailable(info.fileName);
                                if (!okay) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okay = activity.isCachedFileAvailable(info.fileName);
                                if (okay) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // A queued item starts its default download only on wifi, and only if
                            // it is downloadable and not a live stream.
                            if (wifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadDefault(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                    && (!forPlaylist || currentMatch == false)) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state, continue leaves
                        // the record untouched and does not count as a change.
                        if (forPlaylist && currentMatch) {
                            CacheItem.CacheState cs;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    cs = CacheItem.CacheState.STREAMING;
                                else
                                    cs = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cs = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, cs);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file checks run; queue and
                    // playback marks stay as they are.
                    int n = activity.playlist.size();
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem info = activity.audioCacheService.getCacheItem(uri);
                            if (info.cached) {
                                boolean okay = activity.isCachedFileAvailable(info.fileName);
                                if (!okay) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okay = activity.isCachedFileAvailable(info.fileName);
                                if (okay) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold. A cancelled
            // task or an unchanged result leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (isCancelled()) return;
            if (!changed) return;

            RecyclerView list = activity.recyclerView;
            if (list != null) {
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Installs the adapter on the first call and later only swaps the playlist into it, then
     * restores the saved scroll position. It then runs any pending auto-play. For example, a fresh
     * start with AutoPlayTrack=3 while the service is stopped plays track 3 and resets both
     * fields. If the service is already playing this list, nothing plays, but the index is still
     * consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // Early exit if screen has not yet been created
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as the context, the item click
            // listener and the context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio257578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit auto-play index is consumed even if it does not play. It only plays when
            // the service is stopped, or paused on a different list.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playingThisList))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Track 0 is played only on a fresh start that did not come from a notification.
                // It uses the same stopped-or-paused rule as above.
                if (!autoPlayPending) {
                    // Without a pending start, the early return also leaves autoPlayPending
                    // untouched.
                    return;
                }
                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playingThisList))) {
                    playTrack(0);
                }
            }
            // Reached only when the playlist and the service are both present; otherwise the
            // pending start waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * One named private preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity's own getPreferences file, which holds the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the saved preference, then the screen's playlist, then
     * the service, then SEQUENTIAL. A saved name that no longer matches a constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs() != null ? getPrefs().getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Repeat mode comes only from the preference, and defaults to OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs() != null ? getPrefs().getString("REPEAT_MODE", null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, which can occur for an empty list or when no
     * row fits completely, is stored as 0. The playlist's playback state name and current index
     * are written alongside when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Uses matches rather than identity, so a reloaded copy of the same list still counts as
     * playing here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the answer is true; from M
     * on, the system decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a PHONE_TYPE_NONE report makes this false; a missing TelephonyManager counts as
     * available.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneAvailable = false;
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor first, then fetches the item through the adapter. Nothing plays
     * when the adapter, the item or the service is missing. Clearing trackTitleView makes the next
     * updatePlaybackUi look the view up again and rewrite the now-playing title, which it does
     * only when that field is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be assigned, which onCreate does before any playback path can
        // run.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When the service is not bound yet, binding with the same play intent makes
            // onServiceConnected refresh the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * When the refresh item exists, expanding its action view shows the spinner. Otherwise
     * progressWhenReady remembers the request, and onCreateOptionsMenu shows the spinner once the
     * item exists.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always drops a request that was waiting for
     * the menu.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the share and now-playing line. Title "Song", empty album, artist "Band" and year
     * "1999" give "Song (Band, 1999)". A remote item also gets a space and its uri. An item
     * without a title falls back to its uri. A null item, or one with neither title nor uri, gives
     * "".
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String currentAlbum = item.album;
                String currentArtist = item.artist;
                String currentYear = item.year;
                boolean needAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean needArtist = currentArtist != null && currentArtist.length() > 0;
                boolean needYear = currentYear != null && currentYear.length() > 0;
                title = currentTitle;
                if (needAlbum || needArtist || needYear) {
                    title += " (";
                    if (needAlbum) {
                        title += currentAlbum;
                        if (needArtist) {
                            title += ", " + currentArtist;
                        }
                        if (needYear) {
                            title += ", " + currentYear;
                        }
                    } else if (needArtist) {
                        title += currentArtist;
                        if (needYear) {
                            title += ", " + currentYear;
                        }
                    } else if (needYear) {
                        title += currentYear;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                String currentSource = item.uri;
                if (currentSource != null && currentSource.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one is returned as "".
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Last text written to the title line, kept for the bundle and compared with the no_track
     * string by the broadcast handler.
     */
    private String statusText;

    /**
     * Acts only when the service is playing this playlist. The title is rewritten only when
     * trackTitleView was cleared. A position of -1 shows "0:00". Removing progressRunnable before
     * reposting it keeps at most one copy queued on the view, and while playing it runs again
     * every 1000 ms.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentSeconds = audioService.getPosition();
                String position;
                if (currentSeconds != -1) {
                    position = TimeFormatter.format(currentSeconds);
                } else {
                    position = "0:00";
                }
                setTimeText(position);

                if (timeCurrentView != null)
                    timeCurrentView.removeCallbacks(progressRunnable);
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds an empty playlist for the folder key with the current shuffle mode, publishes it as
     * the manager's current playlist and asks the service to expand it from the track resource
     * arrays and save it afterwards. PLAYLIST_EXPANDED or an ERROR broadcast hides the spinner
     * again. The receiver then replaces the OFF repeat mode set here with the saved one.
     */
    private void expandPlaylist() {
        Intent manager_intent = new Intent("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257578_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String list_key = "Radio257578/radio_playlist_111";
        expander.folder = list_key;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newList = expander.build();
        Radio257578_PlaylistManager.setCurrentPlaylist(newList);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257578_track_files);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257578_track_titles);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257578_track_descriptions);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257578_track_types);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257578_playlist.json");
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manager_intent);

        // Show spinner if not visible yet
        showRefresh();
    }

    /**
     * Saves the scroll position before expanding, so that refreshList can restore it when the
     * expanded list arrives.
     */
    private void refreshPlaylist() {
        saveListState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio257578");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position survives even if the process ends before
        // onStop.
        saveListState();

        retainingInstance = false;
    }

    /**
     * The manager service saves whatever its current playlist slot holds, so the screen's playlist
     * is placed there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent manager_intent = new Intent("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.SAVE", null,
                this, Radio257578_PlaylistManager.class);
        manager_intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257578_playlist.json");
        Radio257578_PlaylistManager.setCurrentPlaylist(playlist);

        startService(manager_intent);
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected reads both back. An
     * invalid position adds nothing, and a null item gets only the generic header with no info
     * entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry additionally needs a device with telephony.
            if (allowRingtone && isPhoneAvailable())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (allowNotificationSound)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index and an item. Live
     * streams are rejected for every type, and the ringtone type also needs telephony. The item,
     * the playlist folder and the type go to SetRingtoneService, whose outcome is broadcast as
     * RINGTONE_SET or ERROR.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Check for external storage availability
        if (isExternalStorageMounted()) {
            // Get associated URL for selected item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Do not allow audio streams for ringtones, alarms or notifications
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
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
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * The item id carries the row position and the group id carries the action. An id of -1 and
     * any unknown group go to the superclass, and every handled group returns true even when its
     * checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int position = id;
        if (id == -1)
            return super.onContextItemSelected(item);

        id = item.getGroupId();
        switch (id) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        // Setting pendingItem before showDialog matters: onPrepareDialog for
                        // dialog 3 reads it to choose and start the lookup.
                        pendingItem = info;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 1: {
                if (allowRingtone) {
                    // WRITE_SETTINGS comes first. Without it, the settings screen flow runs and
                    // onActivityResult resumes with the storage permission step.
                    boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
                if (allowNotificationSound) {
                    boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The share text falls back to listening_to with the app name when the
                            // track yields no text.
                            String title = getNowPlayingText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    // Only downloadable, non-live items are handled. A play intent carrying the
                    // index, the playlist id, the manager's action prefix, the title and a pending
                    // playlist load intent is wrapped as the autoplay PendingIntent handed to the
                    // download.
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistParam = playlist;
                        String titleString = info.title;

                        Intent playCommand = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playCommand.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playCommand.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if(playlistParam != null)
                            playCommand.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistParam.id);
                        playCommand.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio257578_PlaylistManager.getActionPrefix());
                        if (titleString != null && !titleString.isEmpty()) {
                            playCommand.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", titleString);
                        }

                        // Pass load intent along in case the playlist
                        // needs to be updated for the new url
                        Intent loadPlaylistCommand = Radio257578_PlaylistManager.createLoadIntent(this, "Radio257578_playlist.json");

                        playCommand.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistCommand, 0));
                        PendingIntent notifyPlayingPendingIntent = PendingIntent.getService(this, requestCode, playCommand, 0);

                        if (notifyPlayingPendingIntent != null) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(info.uri, false, true,
                                    notifyPlayingPendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                        notifyPlayingPendingIntent);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio257578");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    // Plain download under the same downloadable, non-live rule, with autoplay off
                    // when the request goes through an intent.
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(info.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; without one the request is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio257578");
                break;
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track, so a menu on another row cannot pause what is playing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean ok = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Reset progress
                // When the row is the service's current track, playback is stopped before the
                // saved progress is zeroed; for any other row only the progress is zeroed. The
                // rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean ok = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if(audioCacheService != null){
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
            case 19: // Delete download
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if(info != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(info.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                            startService(intent);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the info fields for a live stream. A null or unknown StreamInfo leaves only the item
     * title and an empty status. Otherwise the song title is appended after two line separators
     * when non-empty, and a five-line status follows. Artist, album and year are cleared so their
     * rows are hidden.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String status;
        if (info != null && info != StreamInfo.unknown()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

            // A status of 0 reads as offline and any other value as online.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Ends a finished lookup: as startTrackInfoLoad does first, so a saved state does not restart it. */
    void resetTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as the lookups set them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void startTrackInfoLoad(final AudioItem item, final StreamInfo info) {
        // Clear creating
        pendingTask = null;
        // The pending fields are cleared at once, so a save that happens now will not restart the
        // lookup after recreation. The dialog work is posted to the handler because this can be
        // called from a lookup callback.
        pendingItem = null;

        // Complete the sequence on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, with the scroll
                    // reset to the top for the new text.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    setStreamTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs after an asset cannot be opened. It holds the activity weakly so that a queued runnable
     * does not keep a destroyed screen alive, and it does nothing once the screen is gone.
     */
    private static class FileErrorRunnable implements Runnable {
        private WeakReference reference;
        AudioItem item;

        public FileErrorRunnable(Radio257578 activity, AudioItem item) {
            reference = new WeakReference(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio257578 activity = (Radio257578) reference.get();
            if (activity == null) return;
            // Removing the managed progress dialog also discards it, so the next showDialog builds
            // a fresh one and prepares it again.
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, which closes the empty progress
     * dialog.
     */
    private static class NoItemRunnable implements Runnable {
        private WeakReference reference;

        public NoItemRunnable(Radio257578 activity) {
            reference = new WeakReference(activity);
        }

        @Override
        public void run() {
            Radio257578 activity = (Radio257578) reference.get();
            if (activity == null) return;
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
        }
    }

    /**
     * Receives info for assets and remote files and holds the activity weakly. The pending fields
     * are cleared immediately. On the handler thread, album, artist and year come from the info,
     * or become "" when it is null, while the title and description always come from the item.
     */
    private static class TrackInfoListener implements TrackInfoCallback {
        private WeakReference reference;
        AudioItem item;

        public TrackInfoListener(Radio257578 activity, AudioItem item) {
            reference = new WeakReference(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            final Radio257578 activity = (Radio257578) reference.get();
            if (activity == null) return;

            // Clear creating
            activity.pendingItem = null;
            // Clearing these before posting means onSaveInstanceState no longer stores an item
            // that already has its answer.
            activity.pendingTask = null;

            // Call showDialog on UI thread
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                        activity.trackInfoTitle = item.title;
                        activity.trackInfoAlbum = info != null ? info.album : "";
                        activity.trackInfoArtist = info != null ? info.artist : "";
                        activity.trackInfoYear = info != null ? info.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;

                        activity.trackInfoScrollY = 0;

                        activity.showingTrackInfo = true;

                        activity.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Receives live stream info and forwards success to startTrackInfoLoad. On error, the html is
     * stored in lastBadHtml only for ERROR_NO_PAGE and ERROR_BAD_PAGE codes, and any other code
     * does nothing.
     */
    private static class StreamInfoListener implements StreamInfoTask.ResultListener {
        private WeakReference reference;
        AudioItem item;

        public StreamInfoListener(Radio257578 activity, AudioItem item) {
            reference = new WeakReference(activity);
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            Radio257578 activity = (Radio257578) reference.get();
            if (activity == null) return;
            activity.startTrackInfoLoad(item, info);
        }

        @Override
        public void onError(String html, int code) {
            Radio257578 activity = (Radio257578) reference.get();
            if (activity != null && (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)) activity.lastBadHtml = html;
        }
    }

    /**
     * Dialog 2 wraps a freshly inflated info view, and both its OK button and a cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel stops and clears
     * a running lookup and removes the dialog so it is rebuilt next time; with no task set, a
     * cancel leaves the fields as they are.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /** Fills the track info dialog's view (dialog 2, while it is to be shown) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
                // Nothing is filled while the dialog is not meant to show or before its view
                // exists. The title falls back to track_has_no_title when empty or null.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    // Each optional field shows its heading, divider line and text together when
                    // non-empty, and hides all three otherwise. Album, year, stream status and
                    // description repeat the same pattern below.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text is laid out,
                            // restoring trackInfoScrollY. It happens only when a description is
                            // present.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Runs on every show. For dialog 3 it starts the lookup that matches the pending item's kind.
     * Live streams use StreamInfoTask, unless isDifferentHtml returns false, in which case the
     * unknown info is shown at once. Assets use AssetInfoTask and anything else uses
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                prepareTrackInfoDialog();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        boolean shouldHandleDownload = isDifferentHtml(item.uri);
                        if (shouldHandleDownload) {
                            pendingItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            task.execute(urls);
                        } else {
                            startTrackInfoLoad(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // The asset path is the folder plus the uri: folder
                                // "Radio257578/radio_playlist_111" and uri "a.mp3" give
                                // "Radio257578/radio_playlist_111/a.mp3". An empty or null folder
                                // leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Radio257578/radio_playlist_111";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset is missing, the pending state is cleared and the
                                // progress dialog is closed by a post, which runs after this
                                // preparation has returned.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new FileErrorRunnable(this, item));
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            task.execute(urls);
                        }
                    }
                } else {
                    // The removal is posted rather than done here, so it happens after showDialog
                    // has finished showing the dialog.
                    if (handler != null)
                        handler.post(new NoItemRunnable(this));
                }

                break;
            }
        }
    }

    /**
     * False for a null uri, and false when the uri equals lastBadHtml; true otherwise.
     */
    private boolean isDifferentHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service resolves for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either forced into the toolbar with its icon or removed. Refresh is kept only
        // when needed; if so, a spinner requested earlier is shown now, and otherwise the cached
        // item is dropped so showRefresh cannot use a removed item.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant taking the inflater and a flag builds the rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items leave handled false, so they also reach the superclass. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.refresh:
                refreshPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                gotoCurrentTrack();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // string, with a remote item's uri appended. Without a track it uses the screen's
                // current item. If both are empty, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                startActivity(intent);
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * One Toast is reused, so quick toggles replace the text shown instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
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
     * Applies the repeat mode to the service and the screen's playlist and persists it as
     * REPEAT_MODE, which getRepeatMode reads back when a playlist is reloaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void gotoCurrentTrack() {
        // Only shows the no_current_track message; the list does not scroll.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    // Copies the loaded playlist's position and state from the service's playlist, then hands it to the service
    private void syncServicePlaylist(Playlist newList) {
        // When the service has no playlist, newList is handed over as it is. Otherwise the index
        // is carried over only when the service's list differs from the current one but matches
        // newList. When it does not match, the method returns early and the service keeps its own
        // playlist.
        if (audioService != null && newList != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.prepare();
                if (!source.isEqualTo(playlist)) {
                    if (!source.matches(newList)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise newList is searched by item, then by uri, and -1 is used
                    // when there is no current item. An invalid result leaves newList's index
                    // unchanged.
                    int targetIndex = source.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSame(
                            source.getItem(targetIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            targetIndex = newList.indexOf(current);
                            if (targetIndex == -1)
                                targetIndex = newList.indexOfUri(current.uri);
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(targetIndex)) {
                        newList.setCurrentIndex(targetIndex);
                    }
                }

                // Always synchronize playback state
                newList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so a freshly loaded list becomes the
            // service's list.
            audioService.setPlaylist(newList);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Stopping can leave the time text hidden mid-blink, so it is made visible again.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up lazily, and the text shows "0:00" even when there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference and can be null, so each step below
            // checks audioService. The paused state starts the time blink.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Make the world match the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty matching list, that instance
                    // replaces the local one so both share position and state. An empty or missing
                    // service list receives the screen's list instead.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over the pending play of track 0. Here it plays
                // under the same stopped or paused check that refreshList applies.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Switches the cache service to its common data file, then loads this screen's own
            // cache file if it exists.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio257578_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheSession here leaves no session tied to a vanished service.
            cacheSession = null;
        }
    };

    /**
     * Each tick sets the time view from timeBlinkVisible and then flips it, so the text alternates
     * between shown and hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, where -1 shows "0:00", and
     * repeats every 1000 ms while playing. It is posted on the seek bar when one is known and on
     * the time view otherwise; onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds != -1) {
                        seekBar.setProgress(currentSeconds);
                        setTimeText(TimeFormatter.format(currentSeconds));
                    } else {
                        seekBar.setProgress(currentSeconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds != -1) {
                        setTimeText(TimeFormatter.format(currentSeconds));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. The state
     * extra is turned into a PlaybackState with valueOf, and the list is redrawn after each state
     * change so the rows show the new status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState current = AudioService.PlaybackState.valueOf(state);
                switch (current) {
                    // Preparing shows the pause button and zeroes the progress. Stopped clears the
                    // title line, unless it already shows no_track. Playing restarts the progress
                    // updates. Paused starts the time blink.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts default to 0 seconds when the extra is missing.
                if (seekBar != null) {
                    int currentSeconds = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeconds);
                    setTimeText(TimeFormatter.format(currentSeconds));
                } else {
                    int currentSeconds = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentSeconds));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the line holds
                // something other than no_track, it is cleared to "" instead of showing the new
                // text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }

                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is a grant;
     * an empty result array means the request was cancelled. The pending fields are cleared after
     * every result, whatever its code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private Toast toast;

    /**
     * One listener serves both buttons and tells them apart by the which argument, while a
     * dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request, then on OK opens the system screen for this package's
     * WRITE_SETTINGS grant with request code 50, which onActivityResult handles. Cancel, any other
     * button or a dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int manualIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = manualIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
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
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check the request code is proper
        if (requestCode == 50) {
            // After the settings screen, the grant is checked again instead of relying on the
            // result code. When both pending values are set, the storage permission step runs, and
            // it clears them itself. Without the grant both are cleared.
            if (canWriteSettings()) {
                // Permission successfully granted
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Not granted, abort
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Handles the manager's results. For LOADED and EXPANDED, samePlaylist is computed before the
     * local list is replaced: it is true when the service has no list or its list matches the old
     * one. The new list then takes the saved repeat and shuffle modes, is synced with the service,
     * shown and handed back to the service if samePlaylist holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check for changed playlist
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257578_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Resave expanded version
                    savePlaylist();

                    if (samePlaylist) {
                        // Restore "same playlist" relationship at the other
                        // end if they were bound together when we started
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is built again by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check for changed playlist
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio257578_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        // Restore "same playlist" relationship at the other
                        // end if they were bound together when we started
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // Hide spinner either way so it is not displayed
                hideRefresh();
            } else if ("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf; only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                String statusCode = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Make sure refresh indicator is hidden
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A primary color of -1 leaves the controls background alone; any other value paints it. The
     * accent color then tints the foreground controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarAccentColor) {
        int primary = toolbarPrimaryColor;
        int accent = toolbarAccentColor;

        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme. If that theme cannot be
     * resolved, primaryColor keeps its previous value. The play, pause and stop icons and the
     * title and time texts are then tinted with primaryColor.
     */
    private void applyToolbarTheme(int color) {
        // Set color of foreground elements, read from the theme when not given
        if (color == -1) {
            int iconsThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (iconsThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iconsThemeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        accentColor = this.primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257578_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated control layout keeps the id it has in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view and its layout manager are set up here, before anything can call
        // refreshList or playTrack, both of which rely on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        Bundle extras = savedInstanceState;
        boolean isConfigChange = false;
        // A restored info dialog state, or a saved pending lookup, marks this start as a
        // configuration change; that later sets the load's maximum age to 0.
        if (extras != null) {
            isConfigChange = extras.getBoolean(ShowingTrackInfo);
            showingTrackInfo = isConfigChange;
            lastBadHtml = extras.getString(LastBad7Html);
            pendingItem = (AudioItem) extras.getParcelable(GettingTrackInfo);
            if (pendingItem != null)
                isConfigChange = true;
            trackInfoTitle = extras.getString(TrackInfoTitle);
            trackInfoAlbum = extras.getString(TrackInfoAlbum);
            trackInfoArtist = extras.getString(TrackInfoArtist);
            trackInfoYear = extras.getString(TrackInfoYear);
            trackInfoShoutcast = extras.getString(TrackInfoShoutcast);
            trackInfoDescription = extras.getString(TrackInfoDescription);
            trackInfoScrollY = extras.getInt(TrackInfoScrollY, 0);

            statusText = extras.getString(StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = extras.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = extras.getBoolean(NeedRefreshAction);
            playlistExpandable = extras.getBoolean(PlaylistIsExpandable);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's auto-play index is honoured only on a fresh start, so a rotation does
            // not replay the track.
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent. A fresh start
        // only computes the refresh flags, and the spinner shows if expansion is under way.
        if (Radio257578_PlaylistManager.isLoadingOrExpanding(this)) {
            // Loading or expanding already
            // Update menu when created
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio257578_track_types,
                                R.array.Radio257578_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257578_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257578_track_types, R.array.Radio257578_track_files);
            // A list that needs no expansion is built directly from the resource arrays and shown
            // at once, without the manager service.
            if (!playlistExpandable) {
                // Just a direct list

                // Build file list
                String expanderKey = "Radio257578/radio_playlist_111";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = expanderKey;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                                this, R.array.Radio257578_track_files,
                                R.array.Radio257578_track_titles,
                                R.array.Radio257578_track_descriptions,
                                R.array.Radio257578_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            } else {
                needRefreshAction = true;

                // Load from internal storage
                boolean alreadyPlaying = isConfigChange || (showingTrackInfo == true);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; a configuration change
                // passes 0 instead.
                long allowNetworkMaxAgeMilliSeconds = alreadyPlaying ? 0 : 24 * 60 * 60 * 1000; // 1 day
                startPlaylistLoad(allowNetworkMaxAgeMilliSeconds);
            }
        }

        // Volume keys control the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the first theming pass read the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action happens once per start cycle; onServiceConnected finishes
        // the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The stored result of bindService is what onStop uses to decide whether to unbind, so
            // a bind that fails is tried again on the next start.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio257578.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only when it is
        // not already present, and onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // If the receiver has not been assigned, create and register it
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Usually does nothing here, because the service is not bound yet at this point.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets the flags but keeps the audioService reference; the cache service
        // reference is dropped.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress updates on both possible views, and drops the cached views so the
        // next start looks them up again.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;

        // Hide spinner to avoid invalid view reference
        hideRefresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable(GettingTrackInfo, pendingItem);
        state.putString(LastBad7Html, lastBadHtml);

        state.putBoolean(ShowingTrackInfo, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }

        state.putString(TrackInfoTitle, trackInfoTitle);
        state.putString(TrackInfoAlbum, trackInfoAlbum);
        state.putString(TrackInfoArtist, trackInfoArtist);
        state.putString(TrackInfoYear, trackInfoYear);
        state.putString(TrackInfoShoutcast, trackInfoShoutcast);
        state.putString(TrackInfoDescription, trackInfoDescription);

        state.putBoolean(StartProgressWhenActionReady, progressWhenReady);
        state.putBoolean(NeedRefreshAction, needRefreshAction);
        state.putBoolean(PlaylistIsExpandable, playlistExpandable);
        state.putString(StatusText, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, make sure it is up to date
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257578_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup, stops the blinker and drops the service reference before the
        // superclass tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
