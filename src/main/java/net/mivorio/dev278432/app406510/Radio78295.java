/*
 * Runs a radio playlist screen. It builds a Playlist from resource arrays, or gets one from
 * Radio78295_PlaylistManager, and shows it in a RecyclerView through PlaylistAdapter. Playback
 * commands go to AudioService as intents, and the bound service is also called directly to share
 * one playlist with it. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop unbinds and unregisters them; the receivers turn service state, position
 * and title broadcasts and playlist manager results into view updates. Row context menu actions
 * set sounds through SetRingtoneService after permission steps, drive the audio cache, or look up
 * track metadata behind a progress dialog that then opens a track info dialog.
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

public class Radio78295 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Action of the play intent that the play-cached menu action wraps in a PendingIntent for the
     * cache service to fire once the download completes; the intent is addressed to AudioService
     * by class.
     */
    private static final String PLAY_TRACK = "net.mivorio.dev278432.app406510.audio.action.PLAY";
    /**
     * Action set on the intent used to bind AudioService in onStart. bindService hands it to the
     * service's bind path and not to onStartCommand, so it marks the binding and does not issue a
     * play command.
     */
    private static final String PLAY_START = "net.mivorio.dev278432.app406510.audio.action.START";

    /**
     * Category for every Analytics.logEvent call here and the value getActivityTypeForAnalytics
     * reports; getEventName lower-cases it and adds a suffix, giving "radio_event".
     */
    private static final String EVENT_NAME = "Radio";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day in seconds. Callers compute 1000L * 86400 = 86,400,000 ms and pass that as the
     * MAX_AGE_MILLISECS extra when loading the saved playlist file.
     */
    private static final int PLAYLIST_REFRESH_SECONDS = 86400;

    /**
     * Sound type codes sent to SetRingtoneService and named by ringtoneTypeName (1, 2 and 4). They
     * differ from the context menu group ids: the alarm group is 3 but the alarm type is 4, so
     * setRingtoneWithPermission and onRequestPermissionsResult translate group to type before
     * calling setRingtone.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. onCreateContextMenu stores the row position as each entry's item id,
     * so onContextItemSelected switches on the group to choose the action and reads the position
     * from the item id. The first three groups also serve as runtime permission request codes and
     * as the value held in pendingType.
     */
    private static final int TRACK_CONTEXT_MENU_RINGTONE = 1;
    private static final int TRACK_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int TRACK_CONTEXT_MENU_ALARM = 3;
    private static final int TRACK_CONTEXT_MENU_SHARE = 4;
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group ids for per-row playback and cache actions, handled in onContextItemSelected next to
     * the sound, share and info groups.
     */
    private static final int TRACK_CONTEXT_MENU_PLAY_CACHED = 11;
    private static final int TRACK_CONTEXT_MENU_PRECACHE = 12;
    private static final int TRACK_CONTEXT_MENU_ADD_TO_CACHE = 13;
    private static final int TRACK_CONTEXT_MENU_PLAY = 14;
    private static final int TRACK_CONTEXT_MENU_PLAY_NO_DOWNLOAD = 15;
    private static final int TRACK_CONTEXT_MENU_PAUSE = 16;
    private static final int TRACK_CONTEXT_MENU_STOP = 17;
    private static final int TRACK_CONTEXT_MENU_CLEAR_PROGRESS = 18;
    private static final int TRACK_CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Managed dialog ids for showDialog. Dialog 3 is the indeterminate progress dialog, and
     * onPrepareDialog starts the metadata lookup for it. Dialog 2 shows the result from the
     * trackInfo fields.
     */
    private static final int DETAIL_DIALOG_TRACK_INFO = 2;

    private static final int DETAIL_DIALOG_PROGRESS = 3;

    /**
     * Bundle key under which lastHtml is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    // Used to check whether the parent activity is reachable
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeAttr = -1;

    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Context menu group and row position of a sound request that is waiting on a permission; -1
     * means nothing is pending. Every decline, cancel or permission result resets both to -1, so a
     * stale request cannot run later.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast already showing instead
     * of queuing a second toast.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;
    /**
     * Both start at this literal. applyToolbarColors overwrites them from the toolbar theme or
     * from the swatch passed to onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call whose connection may not have arrived yet, so
     * onStart does not bind twice. serviceBound turns true in onServiceConnected. serviceBinding
     * stays set after connecting; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean configChanging;
    private PlaylistCacheTask cacheTask;
    /**
     * cacheBindRequested holds what bindService returned, so onStop unbinds only a bind the system
     * accepted. cacheBound follows the connection callbacks.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Decide which per-row actions the context menu offers. The three sound entries start off and
     * share starts on. onContextItemSelected checks the same flags again before acting, so a menu
     * entry built earlier cannot bypass them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text given to setTrackTitle. It is saved across recreation so onCreate can show it
     * before the service connects, and the audio receiver compares it with the no_track string
     * before blanking the title.
     */
    private String statusText;
    /**
     * autoPlayTrack is the launch extra on a fresh start and -1 otherwise. autoPlayPending is set
     * on any fresh launch that did not come from a notification. Whichever of onServiceConnected
     * and refreshList first has both a playlist and a bound service plays that track (or track 0
     * when only the flag is set) and clears both values, so auto-play happens at most once per
     * launch.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Flipped by blinkHelper's runnable: each run shows the time label when the flag is true and
     * hides it when false, then inverts the flag, so consecutive runs alternate visible and
     * invisible.
     */
    private boolean seekUpdating = false;
    /**
     * Polls the service about once a second. It writes the position to the seek bar when one is
     * held, and to the time label, then reposts itself on the seek bar or the label.
     * updateNowPlaying removes any queued run before posting, so only one chain is active.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when the service has no position; the label then
                    // reads 0:00 instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing ends the chain by itself after pause or stop.
                    // updateNowPlaying starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no seek bar held, only the time label is updated, and the repost is
                    // made on the label's own view.
                    int position = audioService.getPosition();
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

    /**
     * onPrepareDialog skips the stream lookup for a live item whose uri equals this value and
     * shows unknown info instead (see hasNewHtml). StreamInfoCallback.onError stores the page html
     * here for ERROR_NO_PAGE and ERROR_BAD_PAGE. volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String lastHtml;
    /**
     * Item whose metadata is being fetched. It must be set before
     * showDialog(DETAIL_DIALOG_PROGRESS) because onPrepareDialog reads it to choose the lookup. It
     * is saved as GettingTrackInfo so a recreated screen can pick the lookup up again, and it is
     * cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Lookup task now running. The progress dialog's cancel listener and onDestroy cancel it, and
     * every finishing path sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh action. Saved as StartProgressWhenActionReady so the spinner survives
     * recreation.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false. It is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It chooses between
     * going through the playlist manager and building the playlist at once, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * On connection, the service takes this screen's playlist if it holds none. If the service
     * already holds a matching playlist, this screen adopts the service's instance, so both sides
     * and the adapter work on the same object. Any pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                // A paused session of this playlist stops the time label blinking that the
                // Playing, Stopped and Preparing broadcasts start.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking(Radio78295.this);
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing to play yet: hand it this playlist, set the music
                    // stream type and turn its auto-play off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // This screen always sets STREAM_MUSIC, on the service and in every
                        // PLAYER_TYPE extra it sends.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                    } else {
                        // Same playlist on both sides: replace the local reference with the
                        // service's instance and give it to the adapter, so rows read the object
                        // the service holds.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Auto-play runs only when nothing else is playing. && binds tighter than ||,
                    // so the test reads "stopped, or (paused and on a different playlist)". A
                    // stopped service always qualifies, and a service paused on this same playlist
                    // is left alone.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        // Both values are cleared even when playback was skipped, so a later
                        // connection or list refresh does not retry it.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio78295_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    private CacheSession loadTask;

    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private AudioService audioService;

    /**
     * Each run flips the time label's visibility using seekUpdating. startBlinking and
     * stopBlinking drive it from playback state changes.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(seekUpdating ? View.VISIBLE : View.INVISIBLE);
                seekUpdating = !seekUpdating;
            }
        }
    });
    /**
     * Built while the activity is created on the main thread, so runnables posted from lookup
     * callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78295_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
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
     * Coming back from the write-settings screen, the decision comes from canWriteSettings rather
     * than resultCode. If the grant is present, the stored request continues to the storage
     * permission step. If not, the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean allowed = canWriteSettings();
                if (allowed) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback bar buttons. Play, pause and stop need a bound service and do nothing
     * without one. Previous and next go through the service when it holds this playlist, and
     * otherwise only move the local playlist index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the local playlist is sent as the track to play, and 0
                    // when there is no playlist.
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_NAME, "Play", "Radio78295");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio78295.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio78295.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous only moves the local index and
                // redraws the rows, so a later play starts from the moved index without disturbing
                // what the service is playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio78295.this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio78295.this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getPlaylistMode reports (saved preference first).
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null playlist or null mode
                // counts as OFF, so the first tap then selects ONE_TRACK.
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
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. An id of -1 and any
     * unknown group go to the superclass; every handled group returns true, whether or not its
     * action could run.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Each sound type needs write-settings first, which only API 23 and later can
                // withhold, and then storage permission inside setRingtoneWithPermission. Without
                // write-settings, the group and position are stored and the settings screen is
                // offered.
                case TRACK_CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(TRACK_CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(TRACK_CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_MENU_NOTIFICATION, position);
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(TRACK_CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_MENU_ALARM, position);
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        // The share text is the row's title line from buildTrackTitle, or the
                        // listening_to text with the app name when that is empty. A missing item
                        // or playlist shows an error toast and sends nothing.
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildTrackTitle(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeAttr));
                                }
                            } else {
                                text = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            text = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (text != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                    }
                    break;
                // Plays the row after caching it. A play intent for this position carries the
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // saved playlist JSON. It is wrapped in a PendingIntent that the cache service
                // fires when the download completes. Each PendingIntent gets a fresh
                // RequestCodes.next value: with flags 0, an equal intent under the same code would
                // return the older PendingIntent with its old extras.
                case TRACK_CONTEXT_MENU_PLAY_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(PLAY_TRACK, null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78295_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio78295_PlaylistManager.createLoadIntent(this, "Radio78295_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent onComplete = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (onComplete != null) {
                                // With the cache service bound, it is called directly. Otherwise a
                                // DOWNLOAD intent carrying the same uri, the AUTOPLAY flag and the
                                // completion PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, onComplete);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", onComplete);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(EVENT_NAME, "Play", "Radio78295");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads a downloadable, non-live row into the cache without playing it, using
                // the bound service or a DOWNLOAD intent with AUTOPLAY false.
                case TRACK_CONTEXT_MENU_PRECACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_ADD_TO_CACHE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups take the same path: playTrack followed by the analytics event.
                case TRACK_CONTEXT_MENU_PLAY:
                case TRACK_CONTEXT_MENU_PLAY_NO_DOWNLOAD: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_NAME, "Play", "Radio78295");
                }
                break;
                case TRACK_CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so acting on another row cannot stop unrelated playback.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case TRACK_CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of the playlist the service holds, playback stops before
                // the saved progress is set to 0. For any other row only the cache record is
                // reset. The rows are redrawn only when something changed; an unbound cache
                // service leaves other rows untouched.
                case TRACK_CONTEXT_MENU_CLEAR_PROGRESS:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case TRACK_CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The item is stored before showDialog, because onPrepareDialog for the progress
                // dialog reads pendingItem to start the lookup.
                case TRACK_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DETAIL_DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle inputState) {
        // Call order matters here: the controls stub is inflated before the buttons are looked up,
        // the saved state is read before the playlist load decides its max age, and the launch
        // intent is read before autoPlayPending is set.
        super.onCreate(inputState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78295_activity_title);

        // Inflate the radio controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped to the radio controls layout before inflating, so the bar shows
        // those controls in place of whatever the stub named.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now that the controls are inflated, find them by id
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

        // Get the Recycler View
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the RecyclerView's own size, which lets it skip a full
        // layout when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAttr == -1) {
            themeAttr = AppUtils.getAppNameResId(this);
        }

        // Check saved state for restoring the list/playlist
        boolean showingTrackInfo = false;
        // Restores the track info dialog fields, title and menu flags. A saved pendingItem means a
        // lookup was running, which also counts as showing info; either case makes the playlist
        // load below use a max age of 0 instead of one day.
        if (inputState != null) {
            showingTrackInfo = inputState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = inputState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) inputState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = inputState.getString("TrackInfoTitle");
            trackInfoAlbum = inputState.getString("TrackInfoAlbum");
            trackInfoArtist = inputState.getString("TrackInfoArtist");
            trackInfoYear = inputState.getString("TrackInfoYear");
            trackInfoShoutcast = inputState.getString("TrackInfoShoutcast");
            trackInfoDescription = inputState.getString("TrackInfoDescription");
            this.trackInfoScrollY = inputState.getInt("TrackInfoScrollY", 0);
            statusText = inputState.getString("StatusText");
            // Shows the last title at once, before the service connects and sends its own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = inputState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = inputState.getBoolean("NeedRefreshAction");
            playlistExpandable = inputState.getBoolean("PlaylistIsExpandable");
        }

        // Check for launch parameters
        boolean fromNotification = false;
        Intent incoming = getIntent();
        if (incoming != null) {
            // The auto-play track is taken only on a fresh launch; after recreation it is -1, so a
            // rotation does not start playback again.
            autoPlayTrack = inputState == null ? incoming.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = incoming.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that didn't come from a notification
        autoPlayPending = (inputState == null) && !fromNotification;

        // Set up the activity
        if (!Radio78295_PlaylistManager.isLoadingOrExpanding(this)) {
            // This branch runs only when the manager is not already loading or expanding. An
            // expandable playlist is loaded from the saved JSON, and the result arrives as
            // PLAYLIST_LOADED. A fixed one is built at once from the file, title, description and
            // type arrays, with assets under the folder, the saved shuffle mode and repeat off.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78295_track_types,
                    R.array.Radio78295_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(this.showingTrackInfo || showingTrackInfo ? 0L : 1000L * PLAYLIST_REFRESH_SECONDS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio78295/radio_playlist_117";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio78295_track_files,
                        R.array.Radio78295_track_titles,
                        R.array.Radio78295_track_descriptions,
                        R.array.Radio78295_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, and expandPlaylist sets the same id on
                // the playlist it hands to the manager.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load or expansion is already in progress; its result arrives through
            // PlaylistManagerReceiver. Only a fresh start recomputes expandability, because a
            // recreated screen restored both flags from its saved state.
            if (inputState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78295_track_types,
                        R.array.Radio78295_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it wanted until the
            // menu exists.
            if (Radio78295_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Enable adjustment of media volume by hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // For ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    @SuppressWarnings({"deprecation"})
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A fresh info view is inflated whenever the dialog is created, and onPrepareDialog
            // fills it each time it is shown. OK and cancel both clear showingTrackInfo, so a
            // later save does not record the dialog as open.
            case DETAIL_DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // Cancelling the progress dialog stops the running lookup and clears the pending item.
            // removeDialog discards the managed dialog instead of keeping it for reuse; nothing
            // happens when no task is running.
            case DETAIL_DIALOG_PROGRESS: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DETAIL_DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // While sharing is visible, the share item always sits in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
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
        // refreshItem is kept for showRefreshAction and hideRefreshAction. A spinner asked for
        // before the menu existed is shown now. Without refreshNeeded the item is removed and the
        // reference cleared, so later spinner requests only set progressWanted.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the menu for one adapter row; an invalid position leaves the menu empty. Every entry
     * carries the position as its item id. The info entry is added only when the item exists, and
     * the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(TRACK_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(TRACK_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata lookup so its callback does not post dialog changes to a destroyed
     * screen, and drops the service reference before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking(this);
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        String text;
        switch (item.getItemId()) {
            // There is no jump to the current track here; a toast says so.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Repeat items act only with a playlist. The shuffle items below are not marked
            // consumed, so after changing the mode they also pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // The scroll position is saved first, because the expansion result refreshes the list
            // and restores the scroll from the saved preference.
            case R.id.refresh:
                // Refresh the playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_NAME, "Refresh", "Radio78295");
                consumed = true;
                break;
            // Prefers the service's now playing text, skipped when it equals the no_track
            // placeholder, plus the uri of a remote current item. Without a service track it uses
            // the local current track, and as a last resort the app name. Example: text "X" on a
            // remote item gives listening_to applied to X, then a space, then the uri.
            case R.id.share:
                // Share the current track
                text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeAttr));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position, playback state name and current index
        // up to date for restoreListPosition.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields; onPrepareDialog does it for dialog 2.
     */
    void prepareTrackInfoDialog() {
                // Each optional field shows its heading, divider and text only when it is
                // non-empty, and hides all three otherwise, so empty fields take no space. A
                // missing title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(trackTitle);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; an immediate scrollTo could be clamped to
                            // 0.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DETAIL_DIALOG_TRACK_INFO: {
                prepareTrackInfoDialog();
            }
            break;
            // Chooses the lookup by item kind. A live stream uses StreamInfoTask, unless its uri
            // equals lastHtml, in which case unknown info is shown at once. An asset opens a
            // descriptor under the playlist folder. Anything else goes to RemoteInfoTask with the
            // uri. Each task is kept in metadataTask so cancel can reach it.
            case DETAIL_DIALOG_PROGRESS: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoCallback(audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new Radio78295TrackInfoDialogCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            String assetName;
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                                assetName = audioItem.uri;
                                // Example: uri "a.mp3" with no playlist loaded opens
                                // "Radio78295/radio_playlist_117/a.mp3"; a null or empty folder
                                // leaves the name as it is.
                                String assetFolder = playlist != null ? playlist.folder : "Radio78295/radio_playlist_117";
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DETAIL_DIALOG_PROGRESS);
                                            showMetadataErrorMessage(audioItem.title);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the dialog is closed on a later pass of the main
                    // loop and a toast explains why.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DETAIL_DIALOG_PROGRESS);
                                Toast.makeText(Radio78295.this, R.string.metadata_no_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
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
            case TRACK_CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case TRACK_CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case TRACK_CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status starts a new
        // expansion, and SAVED reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio78295_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000L * PLAYLIST_REFRESH_SECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inputState) {
        super.onRestoreInstanceState(inputState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change destroys the screen; onPause sets it back to
        // false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outputState) {
        super.onSaveInstanceState(outputState);
        // Stores what a recreated screen needs to reopen the info dialog or restart a lookup. The
        // scroll offset is read from the live view only while the dialog shows, and is not written
        // otherwise.
        if (pendingItem != null) {
            outputState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outputState.putString(LAST_BAD_7_HTML, lastHtml);
        outputState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outputState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outputState.putString("TrackInfoTitle", trackInfoTitle);
        outputState.putString("TrackInfoAlbum", trackInfoAlbum);
        outputState.putString("TrackInfoArtist", trackInfoArtist);
        outputState.putString("TrackInfoYear", trackInfoYear);
        outputState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outputState.putString("TrackInfoDescription", trackInfoDescription);
        outputState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outputState.putBoolean("NeedRefreshAction", refreshNeeded);
        outputState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outputState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the receivers. Each step is guarded, so a repeated
        // onStart does not bind or register twice. onStop undoes every step.
        super.onStart();

        // Get the correct player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(PLAY_START, null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
            // audioServiceConnection, which is where the playlist is handed over.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The cache service is bound only when no earlier bind was accepted; the result
            // decides whether onStop unbinds it.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT does not shut out broadcasts without categories: a filter
            // matches when it contains every category the intent carries, and none is also a
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this
                // process reach these receivers.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar at once in case the service was already connected from before.
        updateNowPlaying();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        super.onStop();
        // Writes the playlist back unless the manager is already saving or expanding, which would
        // write the file anyway.
        if (playlistExpandable && !Radio78295_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding by flag also covers a bind that never connected. The flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheBound = false;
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

        // Dropping the cached title view and seek bar makes setTrackTitle and resetProgress look
        // them up again. A null title view also lets updateNowPlaying take the title from the
        // service.
        trackTitleView = null;

        seekBar = null;

        // Also clears progressWanted, so a spinner is not restored after coming back.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int toolbarTextColor) {
        // -1 means no body color: the controls bar keeps its background, but the colors are still
        // applied with the toolbar text color.
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
            // Get the audio controls bar
            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // A tap plays the row through playTrack; negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT_NAME, "Play", "Radio78295");
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Private methods

    private String buildTrackTitle(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the parts present, then appends the uri for a
        // remote item; with no title, the uri alone is used. Example: title T, album B, year Y, no
        // artist gives "T (B, Y)". An empty result returns "", so callers can fall back; anything
        // else is wrapped in listening_to.
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String genre = audioItem.year;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackTitle = title;
            } else {
                String location = audioItem.uri;
                if ((location != null) &&
                        (location.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant to check, so the answer is true.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is none.
        boolean hasTelephony = true;
        // No telephony at all (e.g. Wi-Fi only tablets)
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is bound and holds a playlist matching the local one. The controls
        // use it to choose between sending commands to the service and changing only the local
        // playlist, and the audio receiver ignores broadcasts when it is false.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void refreshList() {
        // Creates the adapter on the first call and swaps its playlist afterwards, then restores
        // the scroll. If the service is already bound, it runs the same pending auto-play check as
        // onServiceConnected, for the case where the playlist arrives after the connection.
        if (recyclerView != null) {
            // Apply the adapter with the new playlist
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio78295));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved JSON, with maxAgeMillis passed as its age limit. The
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
        // expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.action.LOAD", null,
                this, Radio78295_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio78295_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager a playlist carrying the folder, source, modes and id before sending
        // EXPAND with the resource array ids. SAVE_AFTER_EXPANDING asks it to write the file as
        // well. The result comes back as PLAYLIST_EXPANDED or an ERROR status, and either one
        // hides the spinner started here.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78295_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio78295/radio_playlist_117";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio78295_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78295_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78295_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78295_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78295_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio78295_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress
        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file rather than getPreferences, so the stored shuffle and repeat
        // modes are kept under a name any screen using the same name can read.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
        // service's, then SEQUENTIAL. valueOf throws if the stored name is not an enum constant.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
        // Only the saved REPEAT_MODE counts, with OFF as the default; the playlist's own mode is
        // not consulted.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static current-playlist slot; the intent
        // only names the file.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.action.SAVE", null,
                this, Radio78295_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio78295_playlist.json");
        Radio78295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone when the type is ringtone. The first failure shows a toast, naming
        // the sound type where it fits. Otherwise SetRingtoneService gets the item, folder and
        // type, and reports back through the SetRingtoneService broadcasts that
        // SetRingtoneReceiver listens for.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int type, int position) {
        // Needs WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog comes first when the
        // system suggests one; otherwise the permission is requested at once. Either way the
        // request code is the menu group, so onRequestPermissionsResult can pick the type, and
        // pendingIndex keeps the row until then. With the permission already held, the group is
        // mapped to a type right away and the pending values are cleared.
        pendingType = type;
        pendingIndex = position;
        // Ensure we have permission to access the storage area before
        // setting the ringtone
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio78295.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // The permission has not yet been requested, so request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case TRACK_CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case TRACK_CONTEXT_MENU_NOTIFICATION:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case TRACK_CONTEXT_MENU_ALARM:
                    setRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Write-settings is granted only from the system settings screen. OK opens that screen for
        // this package, and onActivityResult continues with the stored group and row; declining or
        // cancelling clears them.
        pendingType = type;
        pendingIndex = position;
        showPermissionDialog(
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
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    private void restoreListPosition() {
        // Reads the per-screen preferences file; with no saved value the list scrolls to the top
        // (index 0).
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. commit writes at once, so
            // the position is on disk before the screen can be killed after onPause.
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

    private void hideRefreshAction() {
        // Collapsing the action view ends the spinner; progressWanted is cleared either way.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Accepts only the type codes 1, 2 and 4; anything else throws. Menu group ids must be mapped
     * to a type first, because the alarm group (3) is not a valid type.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    private void setTimeText(String timeString) {
        // The label is looked up on first use, and again after being reset, because the controls
        // come from an inflated stub.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the text is saved and restored
        // regardless.
        statusText = title;
        // Get the track title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to the local playlist and the service's playlist, which may be the same
        // object, then stores it. getPlaylistMode reads the stored value first, so the change
        // carries over to later loads.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its own method and the local playlist through its
        // field; the preference makes every later load start with it.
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
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value; the back key
        // or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefreshAction() {
        // With the menu item present, its expanded action view shows progress. Before the menu
        // exists, progressWanted records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The first call creates the toast with empty text,
        // and later calls only change its text and show it again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static void startBlinking(Radio78295 activity) {
        // Static, taking the screen as a parameter. It does nothing until the time label has been
        // found, and it makes the label visible as blinking starts.
        if ((activity.blinkHelper != null) && (activity.timeCurrentView != null)) {
            activity.blinkHelper.start();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static void stopBlinking(Radio78295 activity) {
        if (activity.blinkHelper != null) {
            activity.blinkHelper.stop();
        }
    }

    private static void resetProgress(Radio78295 activity) {
        // Clears the seek bar, looking it up if needed, and resets the label to 0:00 after a stop.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }

    private static boolean isCachedOnDisk(Radio78295 activity, String cachedPath) {
        // Resolves the cache file name to a path through the cache service and checks that the
        // file exists. It returns false when the service is unbound or the name is empty.
        boolean isCached = false;
        if ((activity.audioCacheService != null) && (cachedPath != null) && (cachedPath.length() > 0)) {
            File cachedFile = new File(activity.audioCacheService.getCachedPath(cachedPath));
            isCached = cachedFile.exists();
        }
        return isCached;
    }

    private static void syncPlaylist(Radio78295 activity, Playlist updatedPlaylist) {
        // Moves the service onto updatedPlaylist while keeping its place. When the service's
        // playlist differs from the local one, it must still match the new one or nothing changes.
        // Its current index is kept, unless that index is -1 or points at an item other than the
        // one playing; then the playing item is looked up in the new list, first as an item and
        // then by uri. Example: the playing item sits at 5 in the new list, so the index becomes
        // 5. A service with no playlist simply receives the new one.
        if ((activity.audioService != null) && (updatedPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Not the current item, find the item in the new playlist
                            currentIndex = updatedPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list does not hold, such as -1 when the playing item was
                    // not found, leaves the new list's own current index unchanged.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied across so the rows draw the right state
                // right after the swap.
                updatedPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(updatedPlaylist);
            activity.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void playTrack(int position) {
        // Sets the index locally first, then reads the row's item from the adapter. Only with an
        // item and a bound service does it send play for that index. If the binding flag is off,
        // it binds again with the same intent. Clearing the title view makes updateNowPlaying take
        // the new title from the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying() {
        // Updates the bar only for this playlist. The title is taken from the service only while
        // no title view is held, which playTrack and onStop arrange by clearing it. The progress
        // chain is restarted while playing, with any queued run removed first so two chains never
        // overlap.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 takes the accent from the toolbar theme's text color, and keeps the previous accent
        // if the theme attribute is missing; any other value is the swatch color. tintColor starts
        // from the accent, and the theme's accent color replaces it when there is a theme. Play,
        // pause and stop use SRC_IN, so each icon keeps its own shape and takes the accent color.
        if (swatchColor == -1) {
            // Get the accent color from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;
        // Now get any tint color from the toolbar theme
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist, so playback of another
        // playlist shows the play button here. Exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        // Show the pause button while playing, the play button otherwise
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean hasNewHtml(String currentHtml) {
        // True for a non-null value that differs from lastHtml; a null value is never new.
        return (currentHtml != null) && !currentHtml.equals(lastHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clears the lookup state at once so a save cannot restart the lookup. The posted runnable
        // then closes the progress dialog, fills the fields, resets the scroll, marks the dialog
        // as showing and opens dialog 2, whose onPrepareDialog fills the views from those fields.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DETAIL_DIALOG_PROGRESS);
                    fillTrackInfo(Radio78295.this, audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DETAIL_DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
    void onTrackInfoRequestFinished() {
        metadataTask = null;
        pendingItem = null;
    }

    /** New info is shown from the top, as showTrackInfo does. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * With real stream info, the title gets the stream's song title after two line breaks, and the
     * status, listener counts, peak, maximum and bitrate fill the shoutcast field, one per line (a
     * status other than 0 reads online). With null or unknown info, only the item title is used.
     * Artist, album and year are set to "" so the dialog hides them, and the description comes
     * from the item.
     */
    private static void fillTrackInfo(Radio78295 activity, AudioItem audioItem, StreamInfo streamInfo) {
        String description;
        if ((streamInfo != null) && (streamInfo != StreamInfo.unknown())) {
            String newLine = System.getProperty("line.separator");
            activity.trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + streamInfo.getSongTitle() : audioItem.title;
            description = new StringBuilder()
                    .append(activity.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_bitrate, streamInfo.bitrate))
                    .toString();
        } else {
            activity.trackInfoTitle = audioItem.title;
            description = "";
        }
        activity.trackInfoShoutcast = description;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * State for the track info dialog. It is kept in fields so onSaveInstanceState can store it
     * and onPrepareDialog can fill the dialog again after recreation.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Receives a lookup result for one item. Non-null info opens the info dialog, null info closes
     * the progress dialog without a message, and an error closes it with the metadata error toast.
     */
    private class RemoteInfoCallback implements StreamInfoTask.ResultListener {

        final AudioItem audioItem;

        RemoteInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            if (streamInfo != null) {
                showTrackInfo(audioItem, streamInfo);
            } else {
                pendingItem = null;
                metadataTask = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DETAIL_DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String html, int code) {
            pendingItem = null;
            metadataTask = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DETAIL_DIALOG_PROGRESS);
                        showMetadataErrorMessage(audioItem.title);
                    }
                });
            }
        }
    }

    /**
     * Like RemoteInfoCallback, but a page error also records the returned html in lastHtml for the
     * hasNewHtml check on the next lookup.
     */
    private class StreamInfoCallback implements StreamInfoTask.ResultListener {

        final AudioItem audioItem;

        StreamInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            if (streamInfo != null) {
                showTrackInfo(audioItem, streamInfo);
            } else {
                pendingItem = null;
                metadataTask = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DETAIL_DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String html, int code) {
            // Only ERROR_NO_PAGE and ERROR_BAD_PAGE update lastHtml; other error codes leave it as
            // it was.
            if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                lastHtml = html;
            }
            pendingItem = null;
            metadataTask = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DETAIL_DIALOG_PROGRESS);
                        showMetadataErrorMessage(audioItem.title);
                    }
                });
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
     * Fills the error format with the track title, or the metadata_no_title string when the title
     * is null, and shows it through the shared toast.
     */
    private void showMetadataErrorMessage(String trackTitle) {
        String format = getString(R.string.metadata_information_error_message);
        String message = String.format(format, trackTitle != null ? trackTitle : getString(R.string.metadata_no_title));
        showToast(message);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is on another playlist, so another
            // screen's playback does not change this bar.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Act based on the player state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startBlinking(Radio78295.this);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking(Radio78295.this);
                        break;
                    case Stopped:
                        resetProgress(Radio78295.this);
                        updatePlayPauseButtons(false);
                        startBlinking(Radio78295.this);
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking(Radio78295.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Cause the playlist to redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and goes to the seek bar when one is held, and
                // always to the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is replaced by "" unless the title already reads no_track,
                // matching what the Stopped branch does.
                String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is computed before the local playlist is replaced: the service is bound
                // and holds either no playlist or one matching the old local playlist. Only then
                // is the service given the new playlist.
                boolean isActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // A loaded playlist always starts with the stored repeat mode and the shuffle mode
                // from getPlaylistMode, whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio78295_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio78295.this, playlist);
                    refreshList();
                    // A loaded playlist is saved again right away with the modes applied here.
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    // As in onServiceConnected, a paused session of this playlist stops the
                    // blinking after the swap.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        stopBlinking(Radio78295.this);
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio78295_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio78295.this, playlist);
                    refreshList();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner is hidden after an expansion result even when no playlist came back.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio78295.PlaylistManager.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (messageText != null) {
                    // valueOf throws if the status extra names no PlaylistStatus; only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageText);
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

    /**
     * Checks each track's cache record against the disk and the service's playback in the
     * background. It stops early once cancelled and returns whether any record changed, so
     * onPostExecute knows to redraw. The activity field must be set before execute, and onStop
     * cancels the task.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        Radio78295 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run: the first value gates the disk checks and the second gates
                // starting queued downloads.
                boolean isForegroundConnected = NetworkState.isStorageAvailable();
                boolean isBackgroundConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty stands as the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            // Is the track cached?
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A record flagged cached whose file is gone, or whose disk checks
                                // are gated off, loses the flag. A DOWNLOADED record whose file is
                                // present gets the flag; otherwise it falls back to NONE. Either
                                // DOWNLOADED outcome counts as a change.
                                if (cacheItem.cached) {
                                    boolean finished = isForegroundConnected && isCachedOnDisk(activity, cacheItem.fileName);
                                    if (!finished) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean finished = isForegroundConnected && isCachedOnDisk(activity, cacheItem.fileName);
                                    if (finished) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED tracks start downloading only while downloads are
                                // allowed, and only if they are downloadable and not live streams.
                                if (isBackgroundConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start a download of queued tracks
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Is the track being played?
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound service, only the disk checks run; playback states are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean finished = isForegroundConnected && isCachedOnDisk(activity, cacheItem.fileName);
                                    if (!finished) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean finished = isForegroundConnected && isCachedOnDisk(activity, cacheItem.fileName);
                                    if (finished) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Trigger update
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
