/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService alongside it. The playlist is either built at once from resource
 * arrays or requested from the Radio241262_PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field and adapter contents.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so
 * broadcasts and service calls reach the screen only between those two callbacks. The playlist
 * field, the trackInfo fields shared by dialogs 2 and 3, and the pending permission fields carry
 * state between asynchronous callbacks. Most playback changes reach the UI as AudioService
 * broadcasts.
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
 * Handles the play, pause, stop, previous, next, shuffle and repeat controls through onClick, and
 * row clicks and row context menus through the two PlaylistAdapter listener interfaces. The
 * adapter receives this activity for both listeners in refreshPlaylistView.
 */
public class Radio241262 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True only on a fresh launch that did not come from a notification. Once a service and a
     * playlist are both present, it is consumed in onServiceConnected or refreshPlaylistView, and
     * it starts track 0 only if the service is stopped or is paused on another playlist.
     */
    private boolean shouldAutoPlay;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state, so a rotation never replays it. -1 means none. It is checked before shouldAutoPlay,
     * and consuming it clears both.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the resource arrays describe an expandable playlist. In that case the playlist
     * comes through the manager service, onStop saves it, onRestart reloads or re-expands it, and
     * the value is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh action should look busy while the menu item does not exist yet.
     * showRefreshAction sets it when refreshMenuItem is null, and onCreateOptionsMenu replays it.
     * It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It follows
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * serviceBindRequested is set before each bindService call in onStart and playTrack. onStop
     * unbinds when either flag is set and then clears both, so a bind that has not connected yet
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * cacheBindRequested holds the return value of bindService. When a bind fails it stays false,
     * and the next onStart tries again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These flags gate the ringtone, notification and alarm entries twice: when
     * onCreateContextMenu adds them and again when onContextItemSelected handles them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the per-row share entry. shareActionAllowed decides whether the toolbar
     * share item is kept and pinned as an action.
     */
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel. It is
     * saved in the instance state so prepareTrackInfoDialog refills the restored dialog, and so
     * onCreate asks for a playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Holds the uri of the last live stream whose info lookup gave null or StreamInfo.unknown().
     * isNewHtml compares against it, so that stream goes straight to the unknown-info dialog
     * without a new lookup. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The playlist this screen shows. onServiceConnected and the manager broadcasts can replace
     * it. After it is set to the service's own playlist, both refer to one object, so index and
     * mode changes made here act on the service's playlist as well.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is saved and restored with the instance state, and
     * the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Resolved lazily in onCreate. It is used to build the "listening to" fallback text from the
     * app name when a share has no track text.
     */
    int appNameResId = -1;
    /**
     * -1 means no permission flow is pending. Set with permissionTrackPosition and cleared with it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position for the pending ringtone flow. onActivityResult continues that flow only
     * when this field and permissionRequestCode are both different from -1.
     */
    private int permissionTrackPosition = -1;
    /**
     * Refreshed on every onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private CacheSession infoLoader;
    private static boolean enabledByDefault = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item kept by onCreateOptionsMenu. It is null before the menu is created and
     * whenever refresh was removed, which is why showRefreshAction and hideRefreshAction test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created on first use by showToast and reused afterwards, so each message is set as the text
     * of this one toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColor. onCreate calls it with -1 and
     * onToolbarSwatchReady calls it with the swatch's foreground color.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Registered with the local broadcast manager in onStart, for the SetRingtoneService result
     * actions RINGTONE_SET and ERROR, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Follows the AudioService broadcasts for state, position, now-playing text and errors, and
     * reflects them in the control bar and the rows. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped while the service is not holding this activity's playlist, or
            // is not bound, so playback of another playlist leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException when the STATE extra is missing. The PLAYER_TYPE extra
                // is read but has no effect on this handler.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the title is taken from the service, the pause button is
                    // shown, blinking stops, and both the seek bar and the time text go back to
                    // zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keep "no track" as it is, clear any other title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi posts progressUpdater again, which then ticks every second
                    // for as long as the service reports that it is playing.
                    case Playing:
                        isSynthesizedPlayer();
                        isProgressTracked();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On pause the play button comes back and the time text starts blinking
                    // through the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After every state broadcast, whatever the state, all rows are rebound so the
                // adapter can redraw them for the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only looked up by resetProgress, and onStop sets it to null
                // again. Until then only the time text follows the position. For example, a
                // POSITION_CHANGED with no SEEK_POSITION extra shows formatTime(0).
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                } else {
                    isProgressTracked();
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(pos));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title already reads
                // no_track. So "Song" received while stopped clears the title, and the same text
                // while playing is shown as it is.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title. A missing ERROR_MESSAGE extra leaves
                // the title as it was.
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the Radio241262_PlaylistManager results and installs the loaded or expanded
     * playlist as the field, in the adapter and in the service. It also switches the refresh
     * action off again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String statusName;

            if ("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed against the old playlist, before it is replaced. Because &&
                // binds tighter than ||, it is false when there is no service, and also when the
                // service's playlist exists but does not match. A service that has no playlist at
                // all counts as the same, so the new playlist is pushed to it below.
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isSamePlaylist = false;
                }
                // Both modes are read before the playlist field changes. When no shuffle mode is
                // stored, getPlaylistMode falls back to the old playlist's mode, and the loaded
                // playlist then takes the stored or inherited modes in place of its own.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio241262_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // over to the new playlist. The setPlaylist call that follows, made only when
                    // the playlists were the same, hands over the same object once more.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded branch saves here. The expanded branch does not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isSynthesizedPlayer();
                    isProgressTracked();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no stored playlist, it is rebuilt from the resource arrays through
                // the manager, which later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio241262_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isCacheSyncEnabled();
                }
                // Runs whether or not an expanded playlist was available, so the refresh action
                // never stays busy after an expansion ends.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus. Only
                    // ERROR_EXPANDING changes anything, by ending the busy refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's serviceRef. The code after this tests
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            isProgressTracked();
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The service's playlist is reconciled with this one only when both exist. A
            // connection that arrives before the playlist is loaded leaves the autoplay flags
            // pending for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy when it holds the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty, so set it now.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // Autoplay is allowed when the service is stopped, or is paused on a different
                // playlist. For example, paused on this same playlist gives false, so a paused
                // track is not restarted, and playing anything at all also gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // The index request wins over shouldAutoPlay, and both flags are cleared even when
                // playback did not start, so autoplay happens at most once for each launch.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On every connection, the cache service is switched to "audio_cache.dat" and then
            // offered "Radio241262_cache.dat", in that order.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio241262_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself is set to null only in onStop, after the unbind.
            cacheBound = false;
            infoLoader = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each run flips the visibility of the time text. blinkVisible starts out false, so
            // the first run hides it and the next one shows it. stopBlinking forces the text
            // visible but leaves blinkVisible at whatever value it had.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started by updatePlaybackUi and rescheduled by itself on the seek bar or on the time view,
     * one second apart, only while the service reports playing. Once playback stops, the chain
     * ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is shown as "0:00" and passed to the seek bar unchanged.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isProgressTracked();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(formatTime(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean isSynthesizedPlayer() {
        return false;
    }

    private static boolean isProgressTracked() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Returns the REPEAT_MODE name stored by setRepeatMode, or OFF when nothing is stored. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Used for both the broadcast positions and the polled positions, so the two display paths
     * format time the same way.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * A non-empty result is wrapped in the listening_to string; an empty one is returned as "".
     * For example, title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)";
     * with only a year the result is "Song (1999)".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // A remote item gets its uri appended after a space. For example "Song (A)"
                // becomes "Song (A) " followed by the uri, and that whole string is then wrapped
                // by listening_to.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with no title falls back to its uri alone. That uri is used as it is,
                // without the remote check made for titled items.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the current playback, off the main thread. It returns whether any record changed, and
     * onPostExecute then rebinds the rows. The activity field has to be set before execute,
     * because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.audioCacheService != null) {
                // The network state is read once per run, and it only gates whether QUEUED items
                // start downloading.
                boolean networkUp = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // isPlaying here means that the service holds this playlist, not that audio is
                    // sounding. Whether audio is actually sounding is checked through
                    // audioService.isPlaying further down.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    String uri;
                    CacheItem cacheItem;
                    CacheItem.CacheState state;
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isSameTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item stays pinned only while its cached file exists on
                                // disk. Otherwise the pin is dropped.
                                if (cacheItem.cached) {
                                    if (!activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item is pinned when the file is
                                    // present. Otherwise it goes back to NONE, for example
                                    // when the file was deleted.
                                    if (activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // With the network up, a QUEUED item is downloaded only if it is
                                // downloadable and is not a live stream. Other queued items stay
                                // queued.
                                if (networkUp && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isSameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused. A stopped service leaves the record as it was.
                            if (isPlaying && isSameTrack) {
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
                    // Without a player service, only the reconciliation between pins and files
                    // runs. No download is queued and no playing state is touched.
                    AudioItem item;
                    CacheItem cacheItem;
                    String uri;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task, or a run that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        Radio241262 activity;
    }

    /**
     * Returns false for a null or empty name, or when the cache service is not bound. Otherwise it
     * resolves the name through getCachedPath and checks that the file exists.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Returns false for null and for the uri stored in lastBadHtml, and true for any other string.
     * onPrepareDialog uses it to skip a new lookup for a stream that failed last time.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void handleTrackInfoIntent() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as the lookups set them. */
    void updateTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and the item at once, so a state save from now on no longer stores
     * "GettingTrackInfo". The dialog work is posted through the handler, which was created on the
     * main thread, because this method is called from the lookup callbacks.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Closes the progress dialog of the lookup before the result dialog is shown.
                    removeDialog(3);
                    String javaLineSeparator = System.getProperty("line.separator");
                    String status = "";
                    // With no info, or the unknown marker, only the item's title is shown and the
                    // status section stays empty, so prepareTrackInfoDialog hides it.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty song title is added after two line separators. For example,
                        // the title "Station" with the song "Tune" gives "Station", an empty line,
                        // and then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + javaLineSeparator + javaLineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status is built as five lines: online or offline from info.status
                        // being different from 0, then the current and unique listeners, the peak,
                        // the maximum and the bitrate, joined with the platform line separator.
                        status = getString(
                            info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                            javaLineSeparator +

                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                            javaLineSeparator +

                            getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + javaLineSeparator +

                            getString(R.string.metadata_max_listeners,
                                info.maxListeners) + javaLineSeparator +

                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = status;
                    // The artist, album and year are cleared for streams, so the dialog shows only
                    // the title, the status and the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on its first use, and onPrepareDialog fills
                    // it from the fields set just above each time it is shown.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One shared preferences file holds the REPEAT_MODE and PLAYLIST_MODE names. It is separate
     * from getPreferences, which keeps the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
     * throw. A stored name wins even over a playlist that has just been loaded.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ?
                Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    /**
     * The pause button replaces the play button only when the caller reports playing and the
     * service holds this playlist. In every other case play is visible and pause is gone. Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMe = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMe) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMe) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode is applied to the service, to the local playlist and to preferences. commit writes
     * it synchronously. No toast is shown for a null or empty message, which is what the options
     * menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Unlike the repeat mode, the shuffle mode is written straight onto both playlist objects.
     * When the two are one object after onServiceConnected, this is a single change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The toast is created with empty text and then has its text replaced for each message. Empty
     * and null messages are ignored.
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to one listener, which branches on the button's which value. The cancel
        // listener covers dismissal with the back key or a touch outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * A color of -1 means that the icon color comes from the text color of the toolbar theme. If
     * that theme attribute cannot be resolved, the previous icon color stays. The accent color
     * starts from the icon color and is then derived from the theme when the theme is available.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                Context resId = ThemeUtils.getThemedContext(this, attribute);
                toolbarIconColor = ThemeUtils.getTextColor(resId);
            }
        } else {
            toolbarIconColor = newColor;
        }
        toolbarAccentColor = toolbarIconColor;
        int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            Context resId = ThemeUtils.getThemedContext(this, attribute);
            toolbarAccentColor = ThemeUtils.getAccentColor(resId, toolbarIconColor);
        }

        // The same icon color tints the play, pause and stop images and colors the track title and
        // the current time text. Each view is skipped when it is not in the layout.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.
                setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.
                setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarIconColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.
                setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The code and the position are stored first, because the dialog listeners and
     * onRequestPermissionsResult finish the job later and read them from these fields. With
     * storage permission already granted, the matching sound type is set at once and the pending
     * state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests the permission with the stored code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio241262.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                                return;
                            // Declining clears the pending request, the same as any other button
                            // except positive.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                                return;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener,
                        cancelListener);
            } else {
                // With no rationale needed, the system prompt is shown straight away, and its
                // answer arrives in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The request code chooses the RingtoneManager type. A code outside the three
            // REQUEST_SET values does nothing, but the pending state is still cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackPosition = -1;
        }
    }

    /**
     * Values 1 to 3 serve both as runtime permission request codes and as keys of the switch on
     * sound type. Value 50 identifies the result of the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_WRITE_PERMISSION = 50;

    /**
     * Used when canWriteSettings is false. The stored code and position survive the trip to the
     * settings screen, and onActivityResult then continues with setRingtoneWithPermission, which
     * may still have to ask for storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                        break;
                    // The positive button opens this package's
                    // write-settings page, and the result comes back in onActivityResult with
                    // REQUEST_SYSTEM_WRITE_PERMISSION.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the position gives
     * an item, the item is not a live stream, and a ringtone is not requested on a device without
     * a phone. Each failure shows a long toast. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int type) {
        Intent intent;
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. A valid click plays the row and logs a fixed Radio/Play
        // event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio241262");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the refusal in
            // startSetRingtone.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241262_activity_title);
        // The stub is replaced by the radio_controls layout. setInflatedId with View.NO_ID leaves
        // the inflated root with its own layout id, and the buttons are looked up only after
        // inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // The RecyclerView and its layout manager must exist before refreshPlaylistView and
        // restoreScrollPosition run later in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean showInfoOnRestart = false;
        // Restores the track info fields, the title and the refresh flags. A saved item still
        // being fetched marks that the info is to be shown again, which later sets the playlist
        // max age to 0.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInfoOnRestart = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = icicle
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Without saved state the intent's AutoPlayTrack index is taken. A recreated activity
            // always gets -1.
            autoPlayTrackIndex = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only for a fresh start that did not come from a notification, so
        // reopening from the notification keeps the current playback.
        shouldAutoPlay = icicle == null && !fromNotification;

        // If no playlist is loading or being expanded, get it.
        if (!Radio241262_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is expandable when the type and file arrays say so. In that case
            // loading goes through the manager and its broadcasts.
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Radio241262_track_types,
                            R.array.Radio241262_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 is 24 × 60 × 60 × 1000, the number of milliseconds in a day. It is
                // passed as the MAX_AGE_MILLISECS extra, and 0 replaces it while track info is
                // being shown or restored.
                long maxAge = (showingTrackInfo || showInfoOnRestart) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays. The id is assigned twice, and the class name set last is the one kept.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio241262/radio_playlist_31";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio241262_track_files,
                        R.array.Radio241262_track_titles,
                        R.array.Radio241262_track_descriptions,
                        R.array.Radio241262_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, no new request is made. A fresh start recomputes
            // the flags, a recreation keeps the saved ones, and an expansion in progress shows the
            // busy refresh action.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio241262_track_types,
                        R.array.Radio241262_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio241262_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the colors of the toolbar theme. onToolbarSwatchReady may replace them
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load the JSON playlist file. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which only receives while registered between
     * onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.LOAD",
                null, this, Radio241262_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio241262_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row, and once the service is bound it consumes any pending
     * autoplay. Without a service, the flags wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist, R
                    .layout.audio_list_row_radio241262);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: the service is stopped, or it is
                    // paused on another playlist. The autoplay index is consumed whether or not
                    // playback starts.
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (shouldAutoPlay) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns here and leaves shouldAutoPlay
                    // alone.
                    return;
                }
                // Reached after either autoplay branch, so the index path also clears
                // shouldAutoPlay.
                shouldAutoPlay = false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background color of -1 keeps the current control bar color. The foreground color is
        // passed on unchanged, so -1 there falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fgColor);
    }

    private static String getAnalyticsEventName() {
        // "Radio".toLowerCase() + "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The playlist to save is handed to the manager through the static setLoadedPlaylist, not in
     * the intent, so it has to be set before the service starts. The PLAYLIST_SAVED reply needs no
     * action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.SAVE",
            null, this, Radio241262_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio241262_playlist.json");
        Radio241262_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an empty expander that carries the current
     * modes. It then sends the resource array ids and asks for a save after expansion. The
     * application context is used for the intent, and the refresh action turns busy until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Radio241262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio241262/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // This overwrites the id set a few lines above, so the class name becomes the playlist id.
        expander.id = getClass().getName();
        Radio241262_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio241262_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio241262_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio241262_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio241262_track_types);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio241262_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * With the menu item present, its action view is expanded at once. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, so a later menu creation does not show a busy refresh.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int which) {

        Dialog dialog = null;

        switch (which) {
            default:
                dialog = super.onCreateDialog(which);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears the item, so
                        // no result dialog follows and the item is not saved with the state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed, the share item is always shown as an action with the share
        // icon. Otherwise it is removed from the menu.
        if (shareActionAllowed) {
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
        // The refresh item is kept only for expandable playlists. Any busy state requested before
        // the menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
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
        boolean handled = true;
        String message = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        // The shuffle cases set handled to false, so the base class's onOptionsItemSelected also
        // receives these items after the mode is stored.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, message);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, message);
            handled = false;
            break;

        // The repeat cases need a playlist. Without one they are passed to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, message);
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            // The share text is built in order of preference: the service's now-playing text,
            // unless it is no_track, plus a remote uri; then the local current item through
            // buildListeningText; then listening_to with the app name. For example, with no
            // service and no current index the last of these is used.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildListeningText(currentItem);
                }
            }
            if (msg.length() == 0) {
                String appName = AppUtils.getAppName(this, appNameResId);
                msg = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            break;

        case R.id.refresh:
            // The list position is saved first, so restoreScrollPosition returns to the same row
            // once the expanded playlist arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio241262");
            break;

        case R.id.stop:
            if (audioService != null) {
                // The stop request goes to the service as an intent with its stop action, like the
                // stop button does.
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            break;

        default:
            handled = false;
            break;
        }

        // The base class is consulted only when this switch did not handle the item.
        boolean result = handled || super.onOptionsItemSelected(item);
        return result;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row. -1, when no row is fully visible or the list is
            // empty, is stored as 0. The playback state and current index of the playlist go to
            // the same per-activity preferences.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefEditor.putString("playerState",
                                playlist
                                        .playbackState
                                        .name());
                        prefEditor.putInt("currentTrack",
                                playlist
                                        .getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to row 0 when nothing is stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The player is bound only when there is no binding and no pending bind. The START intent
        // carries the music stream as the player type.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio241262.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, which keeps registrations one to one.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio241262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy, so after a restart this runs against the
        // reference from the earlier binding until onServiceConnected assigns it again.
        updatePlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist matching this one, whether it is playing, paused
        // or stopped.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index work is skipped when the service's playlist equals the current field.
                // When the service holds an unrelated playlist, the method returns and the service
                // is left alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is searched for in the new playlist, first as an
                    // item and then by uri. For example, an item at index 3 in the old list and at
                    // 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not valid, such as -1 when the track is not found, leaves
                    // the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it, so rows can show the track that is already playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found. Blinking may be started before that but
        // is stopped only here or in onStop.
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

    private void resetProgress() {
        // This is the only place that looks up the seek bar, so position updates use it only after
        // a reset has run since the last onStop.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so onSaveInstanceState can store it and
        // onCreate can show it again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index is set before the item check, so an invalid position still moves the
            // cursor even though nothing is played.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        // The service receives this playlist with autoplay off, and is then started with a play
        // intent for the position.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(i);
            // trackTitleView is set to null so that updatePlaybackUi, which sets the title only
            // when that view is null, shows the new now-playing text.
            trackTitleView = null;
            // Without a binding, the play intent is also used to bind, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    private void updatePlaybackUi() {
        // Works only while the service holds this playlist. It shows the position, or "0:00" for
        // -1 or when there is no track, and posts progressUpdater when audio is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and its item cleared, so a finished lookup cannot show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable && !Radio241262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or while a bind is pending, then clears the flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The view references are dropped so that the lookups run again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a later refreshPlaylistView restores it.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are renewed. An EXPANDED status triggers a new expansion,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadStatus = Radio241262_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a lookup still in progress is saved, so onCreate can mark the track info as
        // to be shown again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset of dialog 2 is read only while the dialog is showing. Otherwise the
        // last stored offset is saved.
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
        outState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            String message;
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the local current index, or 0
                // when there is no playlist, with the music stream type.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int index = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    i.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                    i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241262");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF. A null mode is treated as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /** Fills the track info dialog's view (dialog 2, while it is to be shown) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
            // Runs only while the dialog is to be shown and its view exists. A restored but
            // dismissed dialog is left untouched.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string in its place.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section, whether artist, album, year, status or description, shows its
                // heading, divider and text only when its field is non-empty, and otherwise hides
                // all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoArtist);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoAlbum);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoYear);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoShoutcast);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is restored in a posted runnable, so it
                            // applies after the text has been laid out. It runs only when there is
                            // a description.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which == 2) {
            prepareTrackInfoDialog();
        } else if (which == 3) {
            // Dialog 3 starts the lookup for trackInfoItem. Without an item, the dialog is closed
            // again through a posted removeDialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri did not fail last time is queried with a
                    // StreamInfoTask. A failed result records the uri in lastBadHtml. A stream
                    // that failed before gets the unknown info at once.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                StreamInfo info = (StreamInfo) result;
                                if (info == null || info == StreamInfo.unknown()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Radio241262TrackInfoDialogCallback(this, item);
                // Bundled assets are read through a file descriptor. Any other uri goes to
                // RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up from its uri by RemoteInfoTask. The callback object
                // receives the result.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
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

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED. A read-only mount counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant, so the result is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A context menu item's group id selects the action in onContextItemSelected, and its item id
     * carries the row position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_ONLINE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAYLIST = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_MARK_NOT_PLAYED = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id. -1, or a group not handled here, is passed to
        // the base class, and every handled group returns true.
        int position = item.getItemId();
        if (position != -1) {
            Playlist pl;
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case MENU_GROUP_TRACK_INFO:
                    pl = playlist;
                    if (pl != null) {
                        AudioItem infoItem = pl.getItem(position);
                        if (infoItem != null) {
                            // The chosen item is stored before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // The write-settings grant is checked first, and the storage permission
                        // after it, so a ringtone may need two prompts one after the other.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        pl = playlist;
                        String shareText = null;
                        if (pl != null) {
                            AudioItem shareItem = pl.getItem(position);
                            if (shareItem != null) {
                                shareText = buildListeningText(shareItem);
                                // When the item gives no text, the app name is wrapped in
                                // listening_to instead.
                                if (shareText.length() == 0) {
                                    shareText = AppUtils.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, shareText);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_ONLINE:
                    pl = playlist;
                    if (pl != null) {
                        AudioItem onlineItem = pl.getItem(position);
                        if (onlineItem != null && onlineItem.isDownloadable() && !onlineItem.type.isLiveStream()) {
                            // RequestCodes.next gives each PendingIntent its own request code, so
                            // the play intent and the load intent do not replace each other.
                            int requestCode = RequestCodes.next();
                            Playlist pList = playlist;
                            String songTitle = onlineItem.title;
                            Intent cacheIntent = new Intent(
                                    "net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                                    AudioService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (pList != null) {
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        pList.id);
                            }
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio241262_PlaylistManager.getPrefix());
                            if (songTitle != null && !songTitle.isEmpty()) {
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", songTitle);
                            }
                            // The pending play intent carries a second pending intent that reloads
                            // the playlist file, together with the playlist id and the manager
                            // prefix.
                            Intent loadIntent = Radio241262_PlaylistManager.createLoadIntent(
                                    this, "Radio241262_playlist.json");
                            int loadCode = RequestCodes.next();
                            PendingIntent loadAction = PendingIntent.getService(
                                    this, loadCode, loadIntent, 0);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    loadAction);
                            PendingIntent cacheAction = PendingIntent.getService(
                                    this, requestCode, cacheIntent, 0);
                            if (cacheAction != null) {
                                // A bound cache service downloads directly. Otherwise the same
                                // request goes by a DOWNLOAD intent with autoplay on and the
                                // pending play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            onlineItem.uri, false, true, cacheAction);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                            onlineItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                            cacheAction);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio241262");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    pl = playlist;
                    if (pl != null) {
                        AudioItem track = pl.getItem(position);
                        // Only downloadable items that are not live streams are cached, and this
                        // download does not autoplay.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(track.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    pl = playlist;
                    // Cancelling needs a bound cache service. Without one, the selection does
                    // nothing.
                    if (pl != null && audioCacheService != null) {
                        AudioItem cancelItem = pl.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAYLIST:
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241262");
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.matches(servicePlaylist);
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track.
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.matches(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case MENU_GROUP_MARK_NOT_PLAYED:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.matches(servicePlaylist);
                        boolean refreshed = false;
                        // The current track is stopped before its stored progress is reset to 0.
                        // Any other row only has its progress reset, which needs the cache
                        // service, and the rows are redrawn after either change.
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refreshed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshed = true;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    pl = playlist;
                    if (pl != null) {
                        AudioItem deleteItem = pl.getItem(position);
                        if (deleteItem != null) {
                            // Without a bound cache service, the delete goes by a DELETE intent
                            // carrying the item's uri.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_PERMISSION) {
            // Back from the settings screen, the ringtone flow continues only when writing is now
            // allowed and both pending fields are set. Otherwise the pending state is cleared.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackPosition != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = -1;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, given when the prompt is interrupted, is treated as a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                // permissionTrackPosition holds the playlist position saved in
                // setRingtoneWithPermission.
                startSetRingtone(permissionTrackPosition, ringtoneType);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                startSetRingtone(permissionTrackPosition, ringtoneType);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                ringtoneType = RingtoneManager.TYPE_ALARM;
                startSetRingtone(permissionTrackPosition, ringtoneType);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, granted, denied or unknown.
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
    }

    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is counted as a phone. Only PHONE_TYPE_NONE means there is
        // no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
