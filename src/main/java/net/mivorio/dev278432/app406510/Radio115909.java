/*
 * Activity screen for a playlist of radio or audio tracks. It lists the tracks in a RecyclerView
 * and drives playback through a bound AudioService, with an AudioCacheService bound alongside it.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist and undoes all of it. The playlist is either built straight from resource arrays in
 * onCreate, or loaded or expanded by the Radio115909_PlaylistManager service, whose broadcasts
 * install it through applyPlaylist and setupAdapter. Context menu actions cover track info,
 * ringtone, notification and alarm sounds, sharing, and cache operations. The permission and
 * track-info flows park their state in fields that survive dialogs and recreation.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter. Those adapter callbacks feed the same playTrack and onContextItemSelected paths
 * that the buttons and menus use.
 */
public class Radio115909 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One shared checker for every instance of this screen. isParentReachable asks it about the
     * "material" parent.
     */
    private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Codes 1 to 3 match the ringtone context-menu group ids and the type argument of
     * setRingtoneWithPermission. The ringtone type itself is therefore passed as the
     * storage-permission request code, and onRequestPermissionsResult maps it back.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Result code for the system write-settings screen. onActivityResult resumes the parked
     * ringtone request when it sees this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog id for the finished track-info dialog. onCreateDialog inflates it, and
     * prepareTrackInfoDisplay fills it from the trackInfo fields.
     */
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog. Showing it is what starts the info fetch,
     * because onPrepareDialog launches the task for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and the share
     * paths use it for the fallback "listening to" text.
     */
    int appId = -1;

    /**
     * File name passed to the playlist manager for load, save and expand requests, and inside the
     * reload PendingIntent built for download-then-play.
     */
    private static final String PLAYLIST_FILE = "Radio115909_playlist.json";

    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACKINFO) and
     * cleared when a result or a cancel arrives. It is saved under "GettingTrackInfo" so onCreate
     * can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled as soon as a result callback fires.
     */
    TrackInfoTask infoTask;
    /**
     * pendingRequestCode holds the ringtone type (1 to 3) and pendingTrack holds the playlist
     * index. They span the rationale dialog, the runtime permission request and the write-settings
     * screen; -1 in either means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, and it is reset to 0 for each new result so fresh info starts at the top.
     */
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean featureEnabled = true;

    private static final String BROADCAST_EVENT_NAME = "Radio";

    /**
     * One Toast is reused, so repeated mode changes update the visible text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily in resetProgress and nulled in onStop. While it is null, the time updater
     * and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. It also serves as the host view for posting timeUpdater, and it
     * is the view the blinker toggles.
     */
    private TextView timeView;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACKINFO. prepareTrackInfoDisplay and
     * onSaveInstanceState look up its child views, so both do nothing until it exists.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. They are written by the fetch callbacks and setTrackInfo,
     * saved and restored under matching "TrackInfo..." keys, and read by prepareTrackInfoDisplay.
     * Empty or null sections are hidden.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * True when the track resources need expanding by the playlist manager. The playlist then
     * comes from the manager instead of being built in onCreate, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;

    /**
     * Nulled by playTrack and onStop. syncPlayerState writes the now-playing title only while this
     * field is null, so nulling it forces one title refresh.
     */
    private TextView titleView;

    /**
     * URI of the last live stream whose info came back missing. isNewHtml compares against it so
     * the same stream is not queried again. It is written from a handler runnable and saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTitleText. It is saved and restored, and the state and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * True on a fresh launch that did not come from the notification. The first place that has
     * both a playlist and a service (onServiceConnected or setupAdapter) starts track 0 and clears
     * it.
     */
    private boolean autoPlayOnLoad;

    /**
     * ARGB defaults used until applyToolbarColor resolves colours from the toolbar theme or a
     * palette swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The refresh menu item. It exists only when refreshNeeded is set, and showRefresh and
     * hideRefresh expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * progressPending records a showRefresh that arrived before the menu existed, so
     * onCreateOptionsMenu can replay it. refreshNeeded decides whether the refresh item stays in
     * the menu. Both are saved across recreation.
     */
    private boolean progressPending, refreshNeeded;
    private boolean retainingInstance;
    /**
     * Together these two flags prevent a second bind in onStart. onStop unbinds when either is
     * set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both adding the matching context-menu entries and acting on the chosen
     * entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareIcon = true;

    /**
     * Phase of the pause blink. The blinker runnable flips it on each run.
     */
    private boolean blinkVisible = false;

    /**
     * This screen's playlist. It can be a different object from the service's playlist, so
     * playlist.matches is the test for "the service is playing this list".
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheBound is set by the connection callback. cacheBindRequested stores what bindService
     * returned, and onStop unbinds only when that bind was accepted.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on the thread that builds the activity, so the runnables posted from task callbacks
     * run on the UI thread, where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the info dialog is meant to be open. OK or cancel clears it. When it is restored
     * as true, onCreate asks for the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is read only on a fresh
     * launch so a rotation does not replay it, and it takes priority over autoPlayOnLoad.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. It adopts the service, syncs the controls, reconciles the
     * two playlists and then carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service instance comes out of the binder's serviceRef. Everything below tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeVisible();
            // syncPlayerState changes the title, time and buttons only when the service is playing
            // this screen's playlist.
            syncPlayerState();

            // Rebinding to a paused session of this playlist resumes blinking the elapsed time.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation. If the service holds a non-empty playlist that matches this one, the
            // screen adopts the service's object so both share index and state. If the service is
            // empty, it is handed this playlist. A non-matching, non-empty service playlist is
            // left alone, so playback of another list goes on.
            if (playlist != null && audioService != null) {

                Playlist current = audioService.getPlaylist();

                if (current != null && current.size() != 0) {

                    if (playlist.matches(current)) {

                        playlist = current;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is switched to the adopted object so row highlighting
                            // follows the service's cursor.
                            adapter.setPlaylist(current);
                        }
                    }

                } else {

                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // Play only if the service is stopped, or paused on a different list; a paused
                // session of this same list is not interrupted. For example, with autoPlayTrack =
                // 3 and the service paused on this playlist, nothing starts and the index is still
                // reset to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared and the method returns, so setupAdapter will not
                    // start playback a second time.
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }

                if (autoPlayOnLoad) {
                    // Same rule as above, but it starts track 0 on a fresh launch.
                    boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference, and onStop uses
            // serviceBound to decide whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Unwraps the cache service and marks it bound. From now on the context-menu cache
            // actions call it directly instead of sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current cache file is switched first, then this screen's own cache file is
            // loaded if it exists.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio115909_cache.dat");

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Dropping the session and the bound flag makes the later cache checks treat the
            // service as absent.
            cacheBound = false;
            cacheSession = null;

            isCacheEnabled();
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no playback starts and nothing is logged.
        if (position < 0) { return; }

        // playTrack moves the local cursor and asks the service to play that index.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(BROADCAST_EVENT_NAME, "Play", "Radio115909");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // No entries at all when there is no playlist or the position is out of range. Every entry
        // uses the position as its item id, and onContextItemSelected decodes the action from the
        // group id.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry (group 6) is offered only when the item itself exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio, as hasPhone reports it.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title doubles as the analytics title.
        return getString(R.string.Radio115909_activity_title);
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
        // Names of the activities that count as parents come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen result is handled here. If the permission is now granted
        // and a request is parked, it resumes through setRingtoneWithPermission, which may still
        // ask for storage permission. Otherwise the parked request is dropped.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    int currentRequest = pendingRequestCode;
                    if (currentRequest != -1) {
                        int item = pendingTrack;
                        if (item != -1) {
                            setRingtoneWithPermission(currentRequest, item);
                        }
                    }

                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;

        }

        // The superclass still receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Buttons are routed by view id.
        if (view == null) { return; }

        int id = view.getId();

        // Play hands this screen's playlist to the service, then sends an explicit play intent
        // with the playlist's current index (0 when there is no playlist) and the music stream
        // type.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(BROADCAST_EVENT_NAME, "Play", "Radio115909");
            }

        } else if (id == R.id.pause) {

            // Pause and stop are sent only while a service is bound; without one the tap does
            // nothing.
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

            // When the service plays this playlist, the service steps back itself. Otherwise only
            // the local cursor moves and the list is redrawn so the highlight follows, without
            // starting playback.
            if (isPlayingCurrent()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrent()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {

                // Moves the local cursor forward in MANUAL mode; the redraw below shows the new
                // current row.
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            String msg;

            // The toggle reads the stored default (see getShuffleDefault) rather than the
            // playlist's field. The new mode is then written to both playlists and to preferences.
            if (getShuffleDefault() == Playlist.ShuffleMode.SEQUENTIAL) {

                msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);

            } else {

                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist or no
            // mode set, it starts from getDefaultRepeatMode, so the first tap gives ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode()) {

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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the playlist position set in onCreateContextMenu; -1 marks an item
        // this screen did not add.
        int position = menuItem.getItemId();
        if (position == -1) { return super.onContextItemSelected(menuItem); }

        // Group ids choose the action: 1 to 3 are ringtone, notification and alarm, 4 shares, 6
        // shows track info, and 11 to 19 are cache and playback actions.
        switch (menuItem.getGroupId()) {

            // Download, then play. A PLAY PendingIntent for AudioService is built carrying the
            // track index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist file. The cache service fires it once the download is done.
            // Live streams and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Separate codes from RequestCodes.next() keep the play and reload
                        // PendingIntents from being matched to each other, or to earlier ones, by
                        // the system.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = item.title;

                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

                        if (current != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", current.id);
                        }

                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio115909_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio115909_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {

                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same play PendingIntent
                            // starts it.
                            if (cacheService != null) {

                                cacheService.downloadFile(item.uri, false, true, playIntent);

                            } else {

                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(BROADCAST_EVENT_NAME, "Play", "Radio115909");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with no auto-play. The direct call's break leaves the switch, so the
            // startService below runs only on the unbound path.
            case 12:
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {

                                Intent intent;

                                if (cacheService == null) {

                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);

                                } else {

                                    cacheService.downloadDefault(item.uri);
                                    break;
                                }

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling is possible only through a bound cache service; otherwise nothing
            // happens.
            case 13:
                if (playlist != null) {

                    if (cacheService != null) {

                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

            // Both play groups start the track at the chosen position and log a Play event.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(BROADCAST_EVENT_NAME, "Play", "Radio115909");
                break;

            // Pause applies only when the chosen row is the current track of the playlist the
            // service is playing. Auto-play is switched off first so playback does not move on by
            // itself.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {

                        boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Same condition as pause, but sends the stop action.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {

                        boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Resets the stored play progress of the chosen item to 0. If it is the track now
            // playing, playback is stopped first. The list is redrawn only when something changed.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {

                        boolean changed = false;
                        boolean playingCurrent = playlist.matches(audioService.getPlaylist());

                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Deletes the cached file directly through the bound service, or by a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);
                    if (item != null) {

                        Intent intent;

                        if (cacheService == null) {

                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);

                        } else {

                            cacheService.deleteCachedFile(item.uri);
                            break;
                        }

                        startService(intent);
                    }
                }
                break;

            // Setting a sound also needs WRITE_SETTINGS on Android M and later. Without it, the
            // user is first sent through the system settings screen and the request is parked.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);

                    } else {
                        setRingtoneWithWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);

                    } else {
                        setRingtoneWithWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);

                    } else {
                        setRingtoneWithWriteSettings(3, position);
                    }
                }
                break;

            // Shares the item's now-playing text as plain text. An item that yields empty text
            // falls back to "listening to" plus the app name.
            case 4:
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            String sharingSubject = getNowPlayingText(item);

                            if (sharingSubject.length() == 0) {
                                sharingSubject = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingSubject);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only parks the item and opens the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass, whose result is returned.
                return super.onContextItemSelected(menuItem);

        }

        // Every known group reports the selection as handled, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the audio, ringtone and playlist services are received through
        // this manager from onStart on.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio115909_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the inflated layout's own id.
        // If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility( View.GONE);
            }
        }

        // The buttons are cached and wired once; updatePlayPause looks them up again if needed.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }
        
        boolean fromSavedState = (savedInstanceState != null);
        boolean resumingDialog = false;

        // Restores what onSaveInstanceState wrote. The keys, including the spelling
        // "LastBad7Html", must match the ones written there.
        if (fromSavedState) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was in progress, which changes the max age of the
            // playlist load below.
            resumingDialog = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service sync.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            if (!fromSavedState) {
                // The auto-play index is read only on a fresh launch, so a recreated activity does
                // not replay it.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on load happens only for a fresh start that did not come from the
        // notification.
        autoPlayOnLoad = (!fromSavedState && !fromNotification);
        
        // When the manager is idle, this screen decides how to get its playlist. If the manager is
        // already loading or expanding, for instance after a rotation, its result arrives later
        // through PlaylistManagerReceiver.
        if (!Radio115909_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio115909_track_types, R.array.Radio115909_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. 0 is passed instead while a track-info dialog is
                // showing or pending.
                long maxAgeMillisecs = (showingTrackInfo || resumingDialog) ? 0L : 86400000L;
                requestLoadPlaylist(maxAgeMillisecs);

            } else {

                // Non-expandable playlists are built here from four resource arrays. They get the
                // fixed folder, AUTOMATIC source, the stored shuffle mode, repeat OFF, and the
                // class name as id. The list is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio115909/radio_playlist_78";

                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio115909_track_files, R.array.Radio115909_track_titles, R.array.Radio115909_track_descriptions, R.array.Radio115909_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleDefault();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                playlist = loaded.build();

                setupAdapter();
            }
            
        } else {
            
            // A fresh start still works out whether a refresh action is needed. A restored start
            // keeps its saved flags.
            if (!fromSavedState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio115909_track_types, R.array.Radio115909_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            // An expand already running shows the refresh progress at once; PLAYLIST_EXPANDED or
            // ERROR hides it later.
            if (Radio115909_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACKINFO:

                LayoutInflater i = LayoutInflater.from(this);
                // The view is kept in a field so prepareTrackInfoDisplay and onSaveInstanceState
                // can reach its children.
                trackInfoView = i.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this);

                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                // Closing the dialog either way clears showingTrackInfo, so a later save does not
                // record it as open.
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = b.create();
                break;

            case DIALOG_GETTING_TRACKINFO:

                // Indeterminate progress while the info task runs. Cancelling it aborts the task,
                // forgets the item and removes the managed dialog. The cancel handler acts only
                // while a task exists.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACKINFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon. Otherwise it is removed from
        // the menu.
        if (showShareIcon) {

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

        // The refresh item is kept only when refreshNeeded is set, and a progress request that
        // arrived before the menu existed is replayed here.
        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefresh();
            }

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);
    }

    @Override
    public void onDestroy() {
        
        // A running info task is cancelled and the pending item dropped, so no late callback opens
        // a dialog on a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingItem = null;
        
        // Stops the pause blink and leaves the time visible before the service reference is
        // dropped.
        stopBlink();
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry shows only a "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                
                // The scroll position is stored before the playlist is rebuilt. setupAdapter later
                // restores it through restoreScroll.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(BROADCAST_EVENT_NAME, "Refresh", "Radio115909");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees the selection.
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

            case R.id.share: {

                String sharingSubject = "";

                // With a track in the service, its now-playing text is used unless it is the
                // no_track placeholder, and a remote item's URI is appended after a space. For
                // example, "Song" with URI "u" gives listening_to("Song") followed by " u".
                // Without a service track, this screen's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            sharingSubject = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (sharingSubject.length() > 0) {
                                sharingSubject += " ";
                            }
                            sharingSubject += currentItem.uri;
                        }
                    }

                } else {

                    Playlist playlist = this.playlist;

                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            sharingSubject = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // Empty text falls back to "listening to" plus the app name.
                if (sharingSubject.length() == 0) {
                    sharingSubject = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingSubject);

                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the list scroll, playback state and current index in the
        // activity's preferences.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo* fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDisplay() {
                // Fills the dialog only while it is flagged as showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The heading, divider line and text of each optional section are shown or
                    // hidden together. GONE removes the empty section from the layout rather than
                    // leaving a gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // The scroll is posted so it runs after layout, when the content
                                // height is known. It restores trackInfoScrollY, which is 0 for
                                // fresh results. This happens only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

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

            case DIALOG_TRACKINFO:
                prepareTrackInfoDisplay();
                break;

            case DIALOG_GETTING_TRACKINFO:

                // Prepares the progress dialog by starting the fetch for pendingItem. Live
                // streams, assets and remote files each use their own task, and all of them end in
                // the DIALOG_TRACKINFO dialog.
                final AudioItem item = pendingItem;

                if (item != null) {

                    // Live streams are queried for stream info unless this URI is lastBadHtml. A
                    // stream that already failed shows unknown info at once without a network
                    // query.
                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {

                            pendingItem = item;

                            final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});

                        } else {

                            showTrackInfo(item, StreamInfo.unknown());
                        }

                        break;
                    }

                    pendingItem = item;

                    // The shared callback for asset and remote tasks. It clears the request state
                    // at once and posts the dialog switch to the handler, so the UI work runs on
                    // the main thread.
                    final TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACKINFO);

                                        // The title falls back to the item's own title when the
                                        // info has none. Missing info leaves album, artist and
                                        // year empty. The stream status section is blank, and the
                                        // description comes from the item.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder when it has one. For
                    // example, folder "Radio115909/radio_playlist_78" and uri "a.mp3" open
                    // "Radio115909/radio_playlist_78/a.mp3".
                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {

                            String fileName = item.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;

                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;

                            }

                            // openFd throws for a missing asset and for one stored compressed.
                            // Either way the catch below shows the dialog with only the item's
                            // title and description.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});

                        } catch (IOException e) {

                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACKINFO);

                                        setTrackInfo(item, StreamInfo.unknown());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }

                    } else {

                        // Any other item is fetched by URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    break;
                }

                // With no item to fetch, the progress dialog is removed on the next pass of the
                // message loop.
                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            pendingItem = null;
                            infoTask = null;

                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted storage permission sets the parked track as the matching sound. A denial
        // does nothing.
        switch (requestCode) {

            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The parked request is cleared for every outcome, granted or not.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // When returning to an expandable screen, an expanded but unapplied playlist is expanded
        // again, and a saved one is loaded if it is under 24 hours (86400000 ms) old.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio115909_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                requestLoadPlaylist(86400000L);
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

        // Marked while the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so a restore without the key reads null and
        // resumingDialog stays false.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it is showing. Otherwise
        // the key is missing and onCreate reads 0.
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

        // Saves the refresh flags, the expandable flag and the title text that onCreate reads back
        // under the same keys.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with the START action and the music stream.
        // onServiceConnected then finishes the setup. serviceBinding blocks a second bind until
        // onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is stored, so a failed cache bind is tried again on the next start
        // and is not unbound in onStop.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered; onStop unregisters
        // them and nulls the fields.
        if (audioReceiver == null) {

            // Player state, now-playing text, position, track change and error broadcasts from the
            // audio service.
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {

            // Success and error broadcasts from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            // Results of load, save and expand requests sent to the playlist manager.
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls right away if the service is still bound from before.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when stopping, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio115909_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }        

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }        

        // Unbinding on stop undoes the binds made in onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Stops the once-a-second time updates.
        if (timeView != null) {
            timeView.removeCallbacks(timeUpdater);
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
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

        // These views are looked up again after restart, and the null titleView makes the next
        // sync rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int text) {

        // -1 means no swatch colour, so only the text colour is applied. Otherwise the controls
        // bar gets the toolbar colour as its background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally left empty.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets separated by
     * commas, then the URI when it is shareable. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". Without a title, only a non-empty URI is used. The
     * result, when not empty, is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {

        // Returns an empty string for a null item or one with neither a title nor a URI.
        String s = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                s = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With album and year but no artist, the result is "Song (B, 1999)". With year
                // only, it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    
                    s += " (";
                    
                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }

                    } else if (hasAlbum) {

                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }

                    } else if (hasYear) {
                        s += year;
                    }
                    
                    s += ")";
                }

                if (item.isRemote()) {

                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }

            } else {

                // Without a title, a non-empty URI alone is used.
                String uri = item.uri;

                if (uri != null) {
                    if (uri.length() > 0) {

                        s = item.uri;
                    }
                }
            }
        }

        return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
    }

    private boolean canWriteSettings() {

        // Before Android M the WRITE_SETTINGS permission is granted at install time, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);

        } else {

            return true;
        }
    }

    private boolean hasPhone() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone. Only devices that report
        // PHONE_TYPE_NONE are treated as phoneless.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        // setRingtone needs external storage mounted before starting SetRingtoneService.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean isSeekable() {
        return false;
    }

    private static boolean isTimeVisible() {
        return true;
    }

    private static boolean isTitleVisible() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Start of the repeat cycle in onClick when the playlist has no mode of its own.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void requestLoadPlaylist(long maxAgeMillisecs) {

        // Asks the manager to load PLAYLIST_FILE if it is no older than maxAgeMillisecs. The reply
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.action.LOAD", null, this, Radio115909_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // The mode is written to this playlist and to the service's playlist, which can be the
        // same object. It is then stored by enum name, which getShuffleDefault turns back into a
        // mode with valueOf.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;

        if (current != null) {
            current.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleDefault call reads the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the indicator taps pass text.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToastText(toastMessage);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service gets the mode through its setter, and this playlist gets it directly. It is
        // stored under REPEAT_MODE for getRepeatMode.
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

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToastText(toastMessage);
            }
        }
    }

    private void setRingtoneWithPermission(int type, int track) {

        // Parked first, so the dialog listeners and permission callbacks can find the request
        // after this method returns.
        pendingRequestCode = type;
        pendingTrack = track;

        String request = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Storage permission is missing. A rationale dialog is shown first when the system asks
        // for one, and OK then requests the permission with the parked type as request code.
        // Otherwise the permission is requested directly. The parked values stay set for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, request) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, request)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                int requestCode = pendingRequestCode;

                                ActivityCompat.requestPermissions(Radio115909.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission is already held, so the type is mapped to its RingtoneManager constant and
        // the parked values are cleared at once.
        switch (type) {

            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    private void showConfirmDialog(String permissionRequestString, DialogInterface.OnClickListener positiveNegativeListener, DialogInterface.OnCancelListener cancelListener) {

        // The same listener handles both buttons; callers switch on the "which" argument.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(permissionRequestString);
        alert.setPositiveButton(android.R.string.ok, positiveNegativeListener);
        alert.setNegativeButton(android.R.string.cancel, positiveNegativeListener);
        alert.setOnCancelListener(cancelListener);

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void setRingtoneWithWriteSettings(int type, int track) {

        // Parks the request, then offers the system write-settings screen for this package. Its
        // result comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or
        // dismiss clears the parked values.
        pendingRequestCode = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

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
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    void showTrackInfo(final AudioItem item, StreamInfo data) {

        // Request state is cleared straight away, since this is called from a task callback. The
        // dialog work is posted to the UI thread.
        infoTask = null;
        
        pendingItem = null;
        
        if (handler != null) {
            
            final StreamInfo info = data;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Closes the progress dialog, fills the fields, and opens the info dialog
                    // scrolled to the top.
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // A live stream that produced no info is remembered in lastBadHtml, so the
                    // next request for it shows unknown info without querying.
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown())
                            && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /** Clears the request state, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    private void updatePlayPause(boolean isPlaying) {

        // The pause button shows only when playback is running on this screen's playlist; exactly
        // one of play and pause is visible.
        isPlaying = isPlaying && isPlayingCurrent();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {

        // Null counts as not new. For example, with lastBadHtml "x", isNewHtml("x") is false and
        // isNewHtml("y") is true.
        return !(html == null || html.equals(lastBadHtml));
    }

    private boolean isCachedFile(String fileName) {

        // False without a cache service or a file name. Otherwise the result is whether the file
        // exists at the path the cache service gives for that name.
        if (cacheService == null) {
            return false;
        }

        if (fileName != null) {
            if (fileName.length() > 0) {
                if (new File(cacheService.getCachedPath(fileName)).exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void setRingtone(int item, int type) {

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone when setting a ringtone. Each failure shows its own toast. Only when all
        // pass is SetRingtoneService started with the item, folder and type.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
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

    private void resetProgress() {

        // The time shows "0:00" even when there is no seek bar.
        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private String getRingtoneTypeName(int type) {

        int id;

        // Accepts only the three RingtoneManager types that setRingtone passes; any other value
        // throws.
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void savePlaylistToFile() {

        // The intent carries only the file name. The playlist itself goes to the manager through
        // its static setCurrentPlaylist before the service starts.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.action.SAVE", null, this, Radio115909_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Radio115909_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static String getEventName() {

        // Gives "radio_event" for BROADCAST_EVENT_NAME "Radio".
        return BROADCAST_EVENT_NAME.toLowerCase() + "_event";
    }

    private void expandPlaylist() {

        // Application context, so the request does not hold on to this activity.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115909_PlaylistManager.class);

        // A trackless playlist carrying the folder, modes and id becomes the manager's current
        // playlist. The resource array ids go in the intent along with the file name, and
        // SAVE_AFTER_EXPANDING asks for the result to be saved.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio115909/radio_playlist_78";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio115909_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115909_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115909_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115909_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115909_track_types);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefresh();
    }


    private void setupAdapter() {
        
        // The first call creates the adapter with this screen as click and context-menu listener.
        // Later calls only swap the playlist into the existing adapter.
        if (recyclerView == null) { return; }

        Playlist playlist = this.playlist;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115909));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePosition.
        restoreScroll();

        if (playlist != null) {

            // Auto-play runs here when the service bound before the playlist arrived. If the
            // service is not bound yet, the flags stay set and onServiceConnected applies them.
            // The stopped-or-paused-elsewhere rule matches onServiceConnected.
            AudioService service = this.audioService;

            if (service != null) {

                if (autoPlayTrack >= 0) {

                    boolean playingCurrent = playlist.matches(service.getPlaylist());

                    if (service.isStopped() || (service.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else if (autoPlayOnLoad) {

                    boolean playingCurrent = playlist.matches(service.getPlaylist());

                    if (service.isStopped() || (service.isPaused() && !playingCurrent)) {
                        playTrack(0);
                    }

                } else {
                    return;
                }

                // Reached only after one of the auto-play branches, so both requests are spent.
                autoPlayOnLoad = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared store for shuffle and repeat modes. It is separate from the activity-private
        // preferences used for scroll and track position.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleDefault() {

        // Order of sources: stored preference, then this playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // OFF when nothing is stored; a stored name must be a RepeatMode constant.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreScroll() {

        // getPreferences uses a file private to this activity class. "listIndex" defaults to 0,
        // the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePosition() {
        
        LinearLayoutManager layoutManager = this.layoutManager;

        if (layoutManager != null) {

            // -1 means no row is fully visible, and 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) { index = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", index);

                    Playlist playlist = this.playlist;

                    if (playlist != null) {
                        // The playback state is stored by enum name, and the current index is
                        // stored alongside it; it may be -1.
                        editor.putString("playerState", playlist.playbackState.name());

                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlayingCurrent() {
        
        // True only when a service is bound, a playlist exists, and the service's playlist matches
        // it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setTrackInfo(AudioItem item, StreamInfo data) {

        String shoutcast;
        
        // Known stream info puts the song under the station title, separated by a blank line. For
        // example, "Station" and song "Tune" give "Station", blank line, "Tune". The status block
        // lists online or offline (status other than 0 means online), current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (data != null && data != StreamInfo.unknown()) {

            String separator = System.getProperty("line.separator");

            trackInfoTitle = (data.getSongTitle().length() > 0) ? item.title + separator + separator + data.getSongTitle() : item.title;
            shoutcast = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, data.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, data.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, data.bitrate);

        } else {

            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream results carry no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void applyPlaylist(Playlist newPlaylist) {

        // Hands a newly loaded playlist to the service while keeping its place. This only happens
        // when a service is bound and the new list is not null.
        if (audioService != null && newPlaylist != null) {

            Playlist current = audioService.getPlaylist();

            if (current != null) {

                Playlist.prepare();

                // If the service's list is another list that also does not match the new one, the
                // method returns without handing anything over, so another list keeps playing.
                if (!current.isEqualTo(playlist)) {

                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when its item is the item the service is
                    // playing. Otherwise the new list is searched for that item, first by item and
                    // then by URI. An index that is not valid in the new list leaves its cursor
                    // unchanged.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }
    
    private void showRefresh() {

        // With the menu item present, the spinner shows at once. Otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;

        } else {

            progressPending = true;
        }
    }

    private void hideRefresh() {

        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }
    
    private void showToastText(String message) {

        // Null and empty messages are ignored.
        if (message == null) { return; }

        if (message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {

        // An explicit colour becomes the text colour. -1 takes it from the toolbar theme, and if
        // the theme does not resolve, the last text colour is kept.
        if (color != -1) {

            textColor = color;

        } else {

            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        }

        // The secondary colour is the theme's accent, falling back to the text colour.
        secondaryColor = textColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // The play, pause and stop icons are tinted, and the title and time text are coloured,
        // with the text colour.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startBlink() {

        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {

        // After stopping, the time is forced visible so it does not stay hidden at the off phase
        // of a blink.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the elapsed time on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            // Each run shows or hides the time from the current phase and then flips it, so runs
            // alternate visible and invisible.
            if (timeView != null) {

                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTitleText(String text) {

        // statusText is kept even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;

        if (titleView == null) {

            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void syncPlayerState() {

        AudioService service = audioService;

        // Does nothing unless the service is playing this screen's playlist.
        if (service != null && isPlayingCurrent()) {
            
            if (service.hasTrack()) {

                // Writes the service's now-playing text only when titleView has been reset.
                if (titleView == null) {
                    setTitleText(service.getNowPlayingText());
                }

                int position = service.getPosition();
                // A position of -1 shows "0:00".
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (service.isPlaying() && timeView != null) {

                    // Removing before posting keeps a single pending tick when sync runs several
                    // times.
                    timeView.removeCallbacks(timeUpdater);
                    timeView.postDelayed(timeUpdater, 1000L);
                }

            } else {

                setTimeText("0:00");
            }

            updatePlayPause(service.isPlaying());
        }
    }

    private void setTimeText(String currentTime) {

        if (timeView == null) { timeView = (TextView) findViewById(R.id.time_current); }
        if (timeView != null) {
            timeView.setText(currentTime);
        }
    }

    private Runnable timeUpdater = new Runnable() {

        @Override
        public void run() {

            AudioService service = audioService;

            if (service != null) {

                int position;

                // With a seek bar, each tick moves it and the time text, and the next tick is
                // posted on the seek bar. Without one, only the text changes and the tick is
                // posted on timeView. Ticks stop once the service is not playing.
                if (seekBar != null) {

                    position = service.getPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (service.isPlaying()) {

                        seekBar.postDelayed(timeUpdater, 1000L);
                    }

                } else {

                    isTimeVisible();

                    position = service.getPosition();

                    if (position != -1) {

                        setTimeText(TimeFormatter.format(position));

                    } else {

                        setTimeText("0:00");
                    }

                    if (service.isPlaying()) {

                        timeView.postDelayed(timeUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void playTrack(int trackIndex) {

        // The local cursor moves first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Nothing happens if the adapter has no item at that index or no service is bound.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces syncPlayerState to write the new track's title.
            titleView = null;

            // If not bound yet, the play intent is also used to bind, and onServiceConnected syncs
            // later. Otherwise the controls are synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with playback, off the UI thread. A
     * downloaded mark survives only with the cached file present. An entry in DOWNLOADED
     * state gets the mark or is reset to NONE by the same test. Returns true when anything
     * changed, so the list is redrawn.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * The screen whose playlist and services the task reads. doInBackground and onPostExecute
         * both go through it.
         */
        Radio115909 activity;

        @Override
        protected final Boolean doInBackground(Object... parameters) {

            boolean changed = false;

            // Does nothing, and reports no change, without both a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean isReachable = NetworkState.isConnected();
                AudioService service = activity.audioService;

                if (service != null) {

                    // The playing item is compared only when the service is playing this playlist;
                    // otherwise a placeholder from AudioItem.empty() is used.
                    boolean isCurrent = activity.playlist.matches(service.getPlaylist());
                    AudioItem item = isCurrent ? service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {

                        // Cancellation is checked before each item, so onStop stops the loop part
                        // way through.
                        if (isCancelled()) { break; }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String uri = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(item);

                            if (activity.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A cached mark whose file is gone is cleared.
                                if (cacheItem.cached) {

                                    boolean keep = activity.isCachedFile(cacheItem.fileName);

                                    if (!keep) {

                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean keep = activity.isCachedFile(cacheItem.fileName);

                                    if (keep) {

                                        activity.cacheService.setItemFlag(uri, true);

                                    } else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads restart only while the network is connected,
                                // and only for downloadable items that are not live streams.
                                if (isReachable && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if (audioItem.isDownloadable()) {

                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadDefault(audioItem.uri);
                                        }
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {

                                    // A playing or streaming mark on anything other than the
                                    // service's current item becomes STOPPED.
                                    if (!isCurrent || !currentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrent && currentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else if (service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a playback service only the file checks run; playback marks are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) { break; }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {

                                    boolean keep = activity.isCachedFile(cacheItem.fileName);

                                    if (keep) {
                                        // A cached item with its file present needs no change.
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean keep = activity.isCachedFile(cacheItem.fileName);

                                    if (keep) {

                                        activity.cacheService.setItemFlag(uri, true);

                                    } else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService cache = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean result) {

            boolean changed = result;

            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {

                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent callingIntent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent callingIntent) {

            String action = callingIntent.getAction();
            
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrent()) { return; }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {

                final String state = callingIntent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");

                callingIntent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, since valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {

                    // Playing: resyncs, which restarts the time ticks, shows pause, and stops the
                    // blink.
                    case Playing:

                        isSeekable();
                        isTimeVisible();
                        syncPlayerState();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Stopped: resets time and seek bar and shows play. The title is blanked
                    // unless it currently shows the no_track text.
                    case Stopped:

                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;

                    // Paused: shows play and starts blinking the frozen time.
                    case Paused:

                        updatePlayPause(false);
                        startBlink();
                        break;

                    // Preparing: shows the upcoming title, treats playback as running so pause
                    // shows, and resets the time to "0:00".
                    case Preparing:

                        AudioService service = audioService;
                        if (service != null) { setTitleText(service.getNowPlayingText()); }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {

                // The position goes to the seek bar when there is one, and always to the time
                // text.
                if (seekBar != null) {

                    int position = callingIntent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                } else {

                    isTimeVisible();

                    int position = callingIntent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isTitleVisible();

                // Empty or missing text becomes the no_track string. Non-empty text arriving while
                // the service is stopped is blanked unless the title shows no_track. For example,
                // after a stop with title "Song", a new "Song" text sets "".
                String text = callingIntent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);

            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update for a track change.

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {

                // Errors replace the title with the service's message; a missing message leaves
                // the title unchanged.
                String message = callingIntent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) { setTitleText(message); }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent callingIntent) {

            String action = callingIntent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is swapped. The service counts as current when it
                // has no playlist or its playlist matches the old one.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Both modes are read before the swap, because getShuffleDefault can fall back to
                // this screen's old playlist mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleDefault();

                // The loaded playlist is passed through the manager's static field rather than in
                // the broadcast.
                Playlist playlist = Radio115909_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {

                    Radio115909.this.playlist = playlist;

                    // Repeat and shuffle are set to the screen's stored modes on every load. Modes
                    // stored in the file are not kept.
                    Radio115909.this.playlist.repeatMode = repeat;
                    Radio115909.this.playlist.shuffleMode = shuffle;

                    // Order matters: reconcile with the service, then redraw, then save. The
                    // service's list is replaced too if it was tracking this screen.
                    applyPlaylist(Radio115909.this.playlist);

                    setupAdapter();

                    savePlaylistToFile();

                    if (isCurrent) {
                        audioService.setPlaylist(Radio115909.this.playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    isSeekable();
                    isTimeVisible();
                    syncPlayerState();

                    // If this playlist is paused in the service, the time blink resumes.
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                    isCacheEnabled();
                }

            } else if ("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, without the save, since the expand request sent by
                // expandPlaylist already asks the manager to save.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleDefault();

                Playlist playlist = Radio115909_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {

                    Radio115909.this.playlist = playlist;
                    Radio115909.this.playlist.repeatMode = repeat;
                    Radio115909.this.playlist.shuffleMode = shuffle;

                    applyPlaylist(Radio115909.this.playlist);

                    setupAdapter();

                    if (isCurrent) {
                        audioService.setPlaylist(Radio115909.this.playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    isCacheEnabled();
                }

                // Expansion is over, so the refresh progress is hidden whether or not a playlist
                // was available.
                hideRefresh();

            } else if ("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be used, so one is expanded from resources.
                expandPlaylist();

            } else if ("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once the playlist is saved.

            } else if ("net.mivorio.dev278432.app406510.Radio115909.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an ERROR_EXPANDING status hides the progress. The status must name a
                // PlaylistStatus constant, since valueOf throws otherwise.
                String status = callingIntent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");

                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefresh();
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
        public void onReceive(Context context, Intent callingIntent) {

            String action = callingIntent.getAction();

            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
