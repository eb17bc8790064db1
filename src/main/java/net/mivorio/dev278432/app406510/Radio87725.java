/*
 * Shows a radio station list in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies
 * of tracks. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Radio87725_PlaylistManager. The manager's results come back as local broadcasts
 * to PlaylistManagerReceiver and are handed to the service through syncPlaylistWithService.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them. A pending auto-play request is consumed by refreshList or by
 * onServiceConnected, whichever first sees both a playlist and a service.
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
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for PlaylistAdapter rows, so row taps and long-presses arrive at onItemClick and
 * onCreateContextMenu as a playlist index.
 */
public class Radio87725 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each value is used as a MenuItem group id while the item id carries the playlist index, so
     * onContextItemSelected switches on the group to pick the action and reads the track from the
     * item id. The values must stay distinct, and a group missing from that switch falls through
     * to super.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int EXTRA_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_FILE_GROUP = 11;
    private static final int DOWNLOAD_FILE_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int PLAY_TRACK_GROUP_2 = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int REMOVE_PROGRESS_GROUP = 18;
    private static final int DELETE_FILE_GROUP = 19;

    /**
     * -1 marks it as unset. onCreate fills it once from AppUtils.getAppNameResId, and the share
     * paths pass it to AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * -1 means no permission request is pending. pendingPermissionRequest holds 1, 2 or 3, and
     * pendingTrackIndex holds the playlist index of the chosen row.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart, while the player type actually sent to the
     * service is AudioManager.STREAM_MUSIC.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyThemeColors replaces it with the toolbar theme's
     * text color or with the swatch accent, so the initial value survives only when -1 is passed
     * and the theme attribute does not resolve.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Accent derived from toolbarThemeColor by ThemeUtils.getAccentColor when the toolbar theme
     * resolves, otherwise a copy of toolbarThemeColor.
     */
    private int resolvedToolbarColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", re-applied in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * bindRequested turns true as soon as bindService is called, serviceBound only once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is released too.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * These gates are read both when the context menu is built and when its items are handled.
     * Within this class only shareAllowed starts true and none of them is reassigned, and the
     * ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the resource track list is handled by Radio87725_PlaylistManager. It chooses between
     * loading and direct building in onCreate, enables saving in onStop and reloading in
     * onRestart, and is carried across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true the share item is forced into the action bar; when false the item is removed from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * True only when the activity starts fresh and not from a notification. It asks for track 0 to
     * start once playlist and service are both known, and it is cleared after that decision
     * whether or not playback began.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on every blinker tick: false means the next tick hides the time label, true means it
     * shows it again.
     */
    private boolean blinkState = false;
    private CacheSession cacheInfo;
    /**
     * Created together with the activity on the main thread, so the runnables posted from
     * track-info callbacks run there and can touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 otherwise or once consumed;
     * it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation stops at its next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * showRefreshAction clears it once the item is expanded, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean showRefreshSpinner;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, null until the menu is built or when refresh was removed;
     * showRefreshAction and hideRefreshAction leave the menu alone while it is null.
     */
    private MenuItem refreshItem;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's
     * matching instance so both share one object, and the playlist broadcasts replace it with the
     * manager's result.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Polls the service position once a second while it plays, writing it to the seek bar when one
     * is attached and in every case to the time label. It reposts itself on the seek bar if
     * present, else on the time view, and stops rescheduling once isPlaying turns false. onStop
     * removes it from both views, and updateNowPlayingUi removes it before posting so only one
     * chain runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is not formatted: the label shows "0:00" and the seek bar
                    // receives the value as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with the
     * service's playback state, off the main thread. doInBackground returns a Boolean telling
     * whether any entry changed, and onPostExecute redraws the list only then. The radio field
     * must be set before execute, since the task dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87725 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean flag = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the list is not redrawn.
            if(radio.playlist != null && radio.audioCacheService != null) {
                // Sampled once per run; queued downloads start only when isWifi reports true.
                final boolean wifi = NetworkState.isWifi();
                if(radio.audioService != null) {
                    final boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, and the state check below marks any PLAYING or STREAMING entry as
                    // STOPPED regardless of isCurrent.
                    final AudioItem currentItem = (samePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    // The cancellation check on each pass lets onStop end a long list early;
                    // entries already updated stay updated.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if(item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if(radio.audioCacheService.isTracked(url)) {
                                final CacheItem info = radio.audioCacheService.getCacheItem(url);
                                // A persistent entry loses its flag when the cached file is gone.
                                // Its state is never changed here.
                                if(info.cached) {
                                    if(!radio.isCachedFile(info.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        flag = true;
                                    }
                                } else {
                                    // A downloaded but non-persistent entry becomes persistent
                                    // when the file is present. Otherwise it falls back
                                    // to NONE. Both outcomes count as a change.
                                    if(info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if(radio.isCachedFile(info.fileName)) {
                                            radio.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        flag = true;
                                    }
                                }
                                // Example: an entry in QUEUED while isWifi is true, for a
                                // downloadable item that is not a live stream, gets
                                // downloadDefault; an entry in PLAYING whose item is not the
                                // service's current track of this playlist becomes STOPPED and
                                // counts as a change.
                                final CacheItem.CacheState state = info.state;
                                if(wifi && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // Runs whether or not the URL was tracked. A playing current track is
                            // marked STREAMING or PLAYING according to isStreaming, and a paused
                            // one PAUSED. A current track that is neither playing nor paused is
                            // skipped by continue, leaving flag as it was.
                            if(samePlaylist && isCurrent) {
                                if(radio.audioService.isPlaying()) {
                                    if(radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                flag = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as the branch above, without any playback-state updates;
                    // each entry updated here counts as a change.
                    int n = radio.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if(item != null) {
                            final String url = item.uri;
                            if(radio.audioCacheService.isTracked(url)) {
                                final CacheItem info = radio.audioCacheService.getCacheItem(url);
                                if(info.cached) {
                                    if(radio.isCachedFile(info.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(radio.isCachedFile(info.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                flag = true;
                            }
                        }
                    }
                }
            }
            return flag;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing hold; a
            // cancelled task or a missing RecyclerView skips the redraw.
            final Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item from its tags. With a title, the non-empty artist, album
     * and year follow in parentheses, comma-separated and in that order, and a remote item appends
     * its URI after a space; without a title the URI alone is used. Example: title "Song", artist
     * "Ann", album "Live" and no year give "Song (Ann, Live)", which is then formatted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem currentItem) {
        String nowPlayingText = "";
        if(currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                nowPlayingText = currentItem.title;
                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if(hasArtist) {
                        nowPlayingText += artist;
                        if(hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText += album;
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if(currentItem.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                nowPlayingText = currentItem.uri;
            }
        }
        // An empty result is returned as "" rather than formatted, so callers can test for length
        // 0 and substitute the app name.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87725_activity_title);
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
     * Parent activity class names come from the activity_000_classes array resource.
     */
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
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. If the permission is granted on return and a ringtone request is
     * pending, the flow moves on to the storage-permission step; without the permission the
     * pending pair is dropped. The result goes to super in every case.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist, while pause and stop only forward the action. Previous and
     * next go through the service when it holds this playlist, otherwise they just move the local
     * cursor and redraw the rows. Each service command here needs audioService, so nothing is sent
     * before the binding connects.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", track);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87725");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isServicePlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        // recyclerView is set in onCreate, so only the adapter needs a null check.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isServicePlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE starting from the mode returned by
                // getPlaylistMode, and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF; from OFF one tap gives ONE_TRACK.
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
                    break;
            }
        }
    }

    /**
     * Builds the screen in a fixed order: controls stub and buttons, list and layout manager,
     * saved state, launch extras, then the playlist source. The playlist is requested from the
     * manager when it is expandable and the manager is idle, is built directly from resource
     * arrays when it is not expandable, and is left to pending manager broadcasts when the manager
     * is already busy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87725_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps whatever id the inflated layout's root declares instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be set, so each lookup runs only while the field is still null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = null;
        boolean dontPlay = false;
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        // Keys mirror onSaveInstanceState. A saved "GettingTrackInfo" item means a metadata fetch
        // was in progress, which sets dontPlay and later drops the playlist's allowed age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            cacheSession = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            dontPlay = cacheSession != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved status text so the title matches before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // With no intent, fromNotification is false and autoPlayTrack -1. Both auto-play requests
        // are ignored after recreation, since savedInstanceState is then non-null.
        final boolean fromNotification = (intent != null) ? intent.getBooleanExtra("fromNotification", false) : false;
        autoPlayTrack = (intent != null && savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is idle the playlist is either requested from it (expandable) or built
        // here at once. The load asks for a saved copy at most 86400000 ms, 24 hours, old, unless
        // the track-info dialog or a fetch was being restored, in which case 0 is passed.
        if (!Radio87725_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87725_track_types, R.array.Radio87725_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAgeMillis = (!showingTrackInfo && !dontPlay) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same playlist folder as expandPlaylist uses.
                builder.folder = "Radio87725/radio_playlist_61";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio87725_track_files, R.array.Radio87725_track_titles,
                        R.array.Radio87725_track_descriptions, R.array.Radio87725_track_types);
                // The id is the class name both here and in expandPlaylist, so playlists built
                // either way carry the same id.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // refreshList attaches the adapter and, if the service is already bound, settles
                // the pending auto-play.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // the playlist manager is still loading or expanding
            if(savedInstanceState == null) {
                // Only a fresh start recomputes the flags here; after recreation the restored
                // values stand. While expanding, showRefreshAction only sets showRefreshSpinner
                // because the menu is not built yet, and onCreateOptionsMenu then starts the
                // spinner.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87725_track_types, R.array.Radio87725_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87725_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs: id 2 shows the trackInfo fields, id 3 is an indeterminate progress
     * dialog shown while they are fetched. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo, so it is not reopened after recreation. Cancelling dialog 3 interrupts the
     * running task, drops cacheSession so it is not saved, and removes the dialog; that cleanup
     * runs only while a task is set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView for showTrackInfoLayout and for
                // saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            cacheSession = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is placed as an always-shown action with an icon, or removed. The refresh
     * item stays only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started here; otherwise refreshItem is cleared so the refresh helpers leave the
     * menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater moi = getMenuInflater();
        moi.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            // make the share item appear in the action bar if possible
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(moi, menu, true);
    }

    /**
     * Reloads the content ad into the same layout as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled here, after onStop has already unbound both services;
     * audioService is only dropped now, so the reference survives a stop and restart.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        cacheSession = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items handled here. The shuffle items return false so super still sees
     * them, and the repeat items fall through to super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving first records the scroll position, playback state and current index
                // before the expanded playlist replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87725");
                handled = true;
                break;

            // The share text comes from the service when it has a track: its now-playing text,
            // unless that is the no_track string, plus the URI of a remote item. Otherwise the
            // local current item is formatted by buildNowPlayingText, and an empty result falls
            // back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // allow to propagate
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // allow to propagate
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position across leaving and returning, since refreshList restores
     * it through restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog calls it for dialog 2. */
    void showTrackInfoLayout() {
            // Runs only while the dialog is meant to show and its view exists. For the artist,
            // album, year, shoutcast and description sections the heading, divider and text are
            // shown or hidden together, depending on whether the field is non-empty; an empty
            // title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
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
                        // The scroll is posted so it runs after the dialog has laid out its text
                        // and the scroll range is known; the offset is the restored one or 0 for
                        // fresh details.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
     * Dialog 3 starts a fetch for cacheSession each time it is shown. Live streams go through
     * StreamInfoTask unless the same URL failed last time, in which case unknown info is shown at
     * once. Asset and remote files go through AssetInfoTask or RemoteInfoTask, whose callback
     * fills the trackInfo fields and opens dialog 2. With no item the progress dialog is removed
     * by a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            showTrackInfoLayout();
        } else if (id == 3) {
            final AudioItem item = cacheSession;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        cacheSession = item;
                        // live stream: read the stream's metadata
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                currentTask = null;
                                cacheSession = null;
                                removeDialog(3);
                                // Null or the StreamInfo.unknown() instance counts as failure: the
                                // URL is stored in lastBadUrl, so isNewUrl rejects it on the next
                                // request.
                                if (info != null && info != StreamInfo.unknown()) {
                                    lastBadUrl = null;
                                    showTrackInfo(item, info);
                                } else {
                                    lastBadUrl = item.uri;
                                }
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    cacheSession = item;
                    // remote or asset file: read the file's tags
                    final TrackInfoCallback info = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            currentTask = null;
                            cacheSession = null;
                            // The UI changes are posted to handler so they run on the main thread;
                            // the dialog switch happens there, not in the callback itself.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        // Null metadata leaves artist, album and year empty, and
                                        // trackInfoShoutcast is cleared on this path, so those
                                        // sections are hidden.
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(info);
                        currentTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder; without a playlist
                            // the same folder literal as in onCreate and expandPlaylist is used.
                            // Example: folder "Radio87725/radio_playlist_61" and uri "a.mp3" open
                            // "Radio87725/radio_playlist_61/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio87725/radio_playlist_61";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            cacheSession = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(info);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and pendingTrackIndex
     * holds the playlist index. The pending pair is reset to -1 after every result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Checking the length first covers an interrupted request, whose result arrays are
                // empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning from the background consults the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED a reload of the saved file no older than
     * 86400000 ms, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio87725_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being replaced for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's live scroll offset is read and saved
     * only while dialog 2 is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final AudioItem item = cacheSession;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration are guarded so repeated starts neither bind nor register
     * twice. bindRequested is set before bindService so onStop also releases a bind that never
     * connected. updateNowPlayingUi runs before either connection completes, so on a restart it
     * uses the audioService reference kept since the last stop, and on a first start it does
     * nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBindRequested) {
            // The flag keeps bindService's own result, so a failed cache bind is retried on the
            // next onStart and is not unbound in onStop.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. Unbinding happens
     * whenever a bind was requested or completed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio87725_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
        }
        // Cancelling here stops any cache reconciliation before the cache service is released.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Dropping audioCacheService makes isCachedFile return false and routes download and
        // delete actions through startService until the next bind.
        if(cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        stopBlinking();
        // Either view may hold the position poll, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the view references makes the setters look the views up again, and a null
        // trackTitleView lets updateNowPlayingUi rewrite the title after the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses a running spinner and clears the pending spinner flag.
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the accent is passed on, and
     * -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other index goes to playTrack, which also moves the
     * local cursor.
     */
    @Override
    public final void onItemClick(final int item) {
        if (item < 0) return;
        playTrack(item);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87725");
    }

    /**
     * Only valid indices get a menu. The header shows the track title and the info entry is added
     * when the item exists; the other entries depend on the allowed flags, the ringtone entry also
     * on telephony. Each entry carries the index as its item id.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int item) {
        if (playlist != null && playlist.isValidIndex(item)) {
            final AudioItem currentItem = playlist.getItem(item);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(EXTRA_INFO_GROUP, item, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP, item, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, item, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, item, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, item, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index, and -1 goes straight to super. Ringtone, notification and
     * alarm use request codes 1, 2 and 3: with write-settings access the storage step runs at
     * once, otherwise the user is first sent to the system settings screen. Each listed group
     * returns true even when its guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int group = item.getGroupId();
            switch (group) {
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String shareText = buildNowPlayingText(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // onPrepareDialog reads cacheSession to start the fetch, so it must be set before
                // showDialog(3).
                case EXTRA_INFO_GROUP:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            cacheSession = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // For the service's current track of this playlist, playback is stopped first with
                // auto-play off, then the stored progress is reset to 0; for any other row only
                // the progress is reset, which needs the bound cache service.
                case REMOVE_PROGRESS_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // A bound cache service deletes directly; otherwise the DELETE action with the URI
                // goes through startService, which needs no binding.
                case DELETE_FILE_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped; the unbound path asks for a
                // download with AUTOPLAY false.
                case DOWNLOAD_FILE_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Prepares a play command for after the download: a PLAY intent for AudioService
                // with the index, music stream, playlist id, manager prefix and item title,
                // carrying a PendingIntent that loads "Radio87725_playlist.json" through the
                // manager. The play intent is wrapped in a PendingIntent and given to the cache
                // service, directly or through a DOWNLOAD intent with AUTOPLAY true. With flags 0
                // an existing PendingIntent for an equal intent and code is returned with its old
                // extras, so each one gets a fresh code from RequestCodes.next.
                case DOWNLOAD_AND_PLAY_FILE_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int intentId = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String playlistTitle = audioItem.title;
                            final Intent playIntent = new Intent(
                                    "net.mivorio.dev278432.app406510.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio87725_PlaylistManager.getActionPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", playlistTitle);
                            }

                            final Intent playlistIntent = Radio87725_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio87725_playlist.json");
                            final PendingIntent playlistPI = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    playlistIntent,
                                    0);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", playlistPI);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio87725");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; otherwise nothing is cancelled.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the row through playTrack and log the same event as a row
                // tap.
                case PLAY_TRACK_GROUP:
                case PLAY_TRACK_GROUP_2:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87725");
                    break;
                // Pause and stop act only on the row that is the service's current track of this
                // playlist, and turn auto-play off first.
                case PAUSE_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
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

    /**
     * Preferences under a fixed file name, holding PLAYLIST_MODE and REPEAT_MODE; the list
     * position lives separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode setRepeatMode stored under REPEAT_MODE, OFF when none is stored.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        // valueOf needs the stored text to be a RepeatMode constant name, which setRepeatMode
        // supplies by storing mode.name().
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * A stored mode wins; without one the local playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * The local playlist and the service's playlist may be different objects, so both get the mode
     * before it is stored.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        savePlaylistMode(mode, message);
    }

    /**
     * commit writes synchronously; a null or empty message stores without a toast, as the menu
     * items do.
     */
    private void savePlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        SharedPreferences manager = getPrefs();
        if (manager != null) {
            SharedPreferences.Editor editor = manager.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads "listIndex" from the activity's own preferences, 0 when absent, so a first visit
     * starts at the top.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * The first completely visible row is stored, 0 when there is none; with a playlist its
     * playback state name and current index are stored too.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The label is looked up on first use and then reused.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The service, the local playlist and the preference all receive the mode, so a reloaded
     * playlist gets it back through getPlaylistRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences manager = getPrefs();
        if (manager != null) {
            final SharedPreferences.Editor editor = manager.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for the ringtone type; each failure shows its toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if(isExternalStorageMounted()) {
            final Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if(p.isValidIndex(index)) {
                    item = p.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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

    /**
     * Only the three RingtoneManager types used by setAsRingtone are named; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The local cursor moves even when nothing can be played. The item is taken from the adapter,
     * so without an adapter or a service no command is sent. trackTitleView is cleared so
     * updateNowPlayingUi re-reads the title from the service; if the service is not bound, the
     * same intent binds it and the UI waits for onServiceConnected.
     */
    private void playTrack(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Before Android M write-settings access is granted at install time, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service or a file name; otherwise the name is resolved by
     * getCachedPath and checked on disk.
     */
    private boolean isCachedFile(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * The manager receives a template built here without addTracks, carrying folder, source,
     * shuffle mode, repeat OFF and the class-name id, through its static slot, and the resource
     * array ids and file name through the EXPAND intent. SAVE_AFTER_EXPANDING is set, and the
     * PLAYLIST_EXPANDED handling does not call savePlaylist, unlike PLAYLIST_LOADED. The spinner
     * runs until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87725_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio87725/radio_playlist_61";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio87725_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87725_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87725_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87725_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87725_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87725_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static slot, not through the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.action.SAVE", null, this, Radio87725_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87725_playlist.json");
        Radio87725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu built the spinner starts now and the pending flag is cleared; before that only
     * the flag is set.
     */
    private void showRefreshAction() {
        showRefreshSpinner = true;

        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshSpinner = false;
        }
    }

    private void hideRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshSpinner = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll. Example: autoPlayTrack 3 with the service stopped plays row 3 and clears
     * both requests; with the service playing this playlist nothing starts, but both are still
     * cleared. With neither request, or without a service, nothing is consumed.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87725));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit track wins over starting at 0. The track plays only when the service is
            // stopped, or paused on a different playlist. autoPlayTrack is consumed even when
            // playback was not started.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Only runs while the service holds this playlist. The title is written only when
     * trackTitleView is null, so titles set by broadcasts are not overwritten on each call; the
     * poll is removed and reposted to keep a single chain, and the play and pause buttons follow
     * isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isServicePlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * -1 takes the text color from the toolbar theme attribute, any other value is used as given;
     * the result tints the play, pause and stop icons and colors the title and time texts.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        resolvedToolbarColor = toolbarThemeColor;
        final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), toolbarThemeColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarThemeColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Visibility is restored because a stopped blinker may have left the label invisible; nothing
     * happens while the label is missing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Seek bar and label go back to zero, the seek bar being looked up again since onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False for null and for the URL that last failed, so a stream that returned no info is not
     * queried again.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the task state at once, then posts the dialog switch to handler so it runs on the
     * main thread: dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        cacheSession = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first. */
    void resetTrackInfo() {
        currentTask = null;
        cacheSession = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void start() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending pair is stored first because the dialog listeners and onRequestPermissionsResult
     * read it. Without the permission either a rationale dialog runs first or the system request
     * starts directly; with it the action runs at once and the pair is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int item) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used, so the result reaches the matching case
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio87725.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface onCancelListener) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, handled in
     * onActivityResult; cancelling or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent myIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        myIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(myIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface onCancelListener) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and its which argument tells OK from cancel; a dismissal
     * goes to onCancel.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of waiting
     * behind it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown and play hidden only when active is true and the service holds this playlist;
     * the stop button is left as it is.
     */
    private void updatePlayPauseButtons(final boolean active) {
        final boolean enabled = active && isServicePlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With real stream info the title gets the song title after two line separators, and
     * trackInfoShoutcast lists online or offline status (non-zero status means online), listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are cleared, which hides
     * those sections, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.unknown()) {
            final String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Filled by fillTrackInfo or by the file-tag callback, read by showTrackInfoLayout, and
     * carried across recreation by the save and restore keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Connection to the playback service: it adopts the service from the binder, merges playlists
     * and settles pending auto-play. A disconnect only clears serviceBound.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {

        // Refreshes the UI and blinks the time if the service is paused on this playlist. A
        // matching, non-empty service playlist replaces the local one so both share one object; an
        // empty or missing one receives the local playlist; a different non-empty one is left
        // alone. Pending auto-play is then settled as in refreshList.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so the track plays when the service is stopped, or
                    // when it is paused on a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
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

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Holds bindService's result and gates unbinding in onStop, while cacheBound follows the
     * connection callbacks.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's current file is switched first, then this activity's own cache file is
            // loaded if present.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio87725_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference until onStop clears it.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Each tick flips the time label: the first tick, with blinkState false, hides it and sets
     * blinkState true, and the next shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.action.LOAD", null, this, Radio87725_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87725_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service's
     * playlist differs from the current one but matches the new one, the service's index is kept
     * if it points at the service's current item; otherwise that item is searched in the new list,
     * first as an item, then by URI. Example: service index -1 with its current item at position 4
     * of the new list sets the new index to 4. A service playlist that differs from the current
     * one and does not match the new one returns early and keeps its playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.prepare();
                if(!audioPlaylist.isEqualTo(playlist)) {
                    if(!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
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
                // sync current state with new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private View trackInfoView;
    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;

    /**
     * The item whose details are being fetched, non-null from the menu choice until the fetch ends
     * or is cancelled; it is saved as "GettingTrackInfo" so onCreate can tell a fetch was
     * interrupted.
     */
    AudioItem cacheSession;
    /**
     * The running fetch task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;

    /**
     * True while dialog 2 should be visible; saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED must carry a
     * PlaybackState name, since valueOf throws otherwise. Preparing shows the new title and the
     * pause button and zeroes the time; Playing refreshes from the service; Paused shows play and
     * blinks the time; Stopped resets progress and blanks the title unless it already reads
     * no_track. Every state ends with a list redraw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isServicePlayingThisPlaylist()) {
                return;
            }
            if("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent.
                if(seekBar != null) {
                    final int sp = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                } else {
                    final int sp = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(sp));
                }
            } else if("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped and the title does not
                // already read no_track, the title is blanked instead of showing the new text.
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // The error message replaces the title until the next text update.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat and shuffle
     * modes, pass it through syncPlaylistWithService and redraw. LOADED also saves it and
     * refreshes the now-playing UI, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expansion, and an ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds the previous one.
                boolean servicePlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio87725_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // A null result leaves the current playlist untouched.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if(servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlayingUi();
                    // Blinking resumes when the service is paused on the adopted playlist, as in
                    // onServiceConnected.
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio87725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if(servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio87725.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf needs the STATUS extra to be a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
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
}
