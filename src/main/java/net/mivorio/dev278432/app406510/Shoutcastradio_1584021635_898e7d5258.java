/*
 * Shows a radio track list and drives playback for it. The list comes either straight from
 * resource arrays or from a playlist manager service that loads or expands it in the background
 * and answers with local broadcasts. onStart binds AudioService for playback and AudioCacheService
 * for downloads, and registers the receivers; onStop undoes each step, so every bind or
 * registration happens at most once per start. The shared playlist field is handed to the audio
 * service whenever it is replaced, and AudioServiceReceiver turns the service's state broadcasts
 * into play/pause visibility, title text, time text and blinking. Row context menus lead to a
 * track info dialog (fetched by a task, then shown), ringtone setting through a two-step
 * permission flow, sharing, downloading and deleting.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the player buttons and receives row clicks and
 * context menu requests from PlaylistAdapter, so the buttons, rows and menus all act on the same
 * playlist and audioService fields.
 */
public class Shoutcastradio_1584021635_898e7d5258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * A single static ParentChecker is shared by every instance; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Player type used for the audio service
    private static final int PLAYER_MODE_STREAM = 3;

    // Context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Each group id below is used as the MenuItem group when a context entry is added, and the
     * item id carries the playlist index, so onContextItemSelected can switch on the group alone
     * and read the track from getItemId.
     */
    private static final int GROUP_ID_PL_PLAY = 11;
    private static final int GROUP_ID_PL_DOWNLOAD = 12;
    private static final int GROUP_ID_PL_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PL_STREAM = 14;
    private static final int GROUP_ID_ST_PLAY_PAUSE = 15;
    private static final int GROUP_ID_PL_E_PLAY = 16;
    private static final int GROUP_ID_PL_E_STOP = 17;
    private static final int GROUP_ID_PL_E_PLAY_FROM_BEGINNING = 18;
    private static final int GROUP_ID_PL_DELETE = 19;

    /**
     * Ids for the managed dialogs: showDialog creates them once through onCreateDialog and
     * onPrepareDialog runs on every showing, so removeDialog is needed to force a fresh one.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult recognises the return by this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve twice: as the runtime permission request code and as the selector of
     * the RingtoneManager type in saveRingtoneWithPermission and onRequestPermissionsResult, so
     * they must stay distinct from each other and from 50.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Compared with a track uri by isNewBadHtml; when the uri equals this value, onPrepareDialog
     * skips the stream info request and shows the item with unknown stream info. It is written to
     * and read from the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Track index requested by the launching intent, -1 for none. Whichever of onServiceConnected
     * and refreshList first has both a playlist and a bound service consumes it and resets it to
     * -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh creation not started from the notification; asks for track 0 to be played
     * once the playlist and service are both present, and is cleared after that check.
     */
    private boolean autoPlayPending;

    /**
     * When true the playlist comes from the playlist manager (load or expand) and the refresh
     * action exists; the value is kept in the saved state so a recreation while the manager is
     * busy keeps it.
     */
    private boolean playlistExpandable;

    /**
     * onStart binds only when neither flag is set, and onStop unbinds when either is set, so a
     * bind still in flight is released as well.
     */
    private boolean serviceBound = false;           // True if service is currently bound
    private boolean serviceBinding = false;         // True if the service is currently being bound

    /**
     * Feature switches for the row context menu: onCreateContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown as an always-visible icon
     * or removed from the menu.
     */
    private boolean shareMenuEnabled = true;   // Enable menu item to share app

    /**
     * Taken from the binder's serviceRef when the connection comes up; stays null until then and
     * is set to null in onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    /**
     * Every receiver in this activity is registered with this local manager in onStart and
     * unregistered from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * cacheBindRequested holds the boolean returned by bindService, so a refused bind is tried
     * again on the next onStart and onStop unbinds only a bind that was accepted;
     * cacheServiceBound follows the connection callbacks.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingAdapter;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection the activity either adopts the service's playlist or gives the service its
        // own, then applies any pending auto-play request; this is one of the two places where
        // auto-play can fire, refreshList being the other.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the reference it holds may yield null,
            // which is why later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlaying();

            // Resume the blinking that indicates "paused"
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service holds a non-empty playlist that matches ours, so ours is
            // replaced by the service's instance and keeps its current index and state; the
            // service holds nothing or an empty list, so ours is handed over; or it holds a
            // different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_MODE_STREAM;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // Ensure adapter is using the same playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_MODE_STREAM;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // Auto-play only starts when nothing would be interrupted: a stopped service, or
                // one paused on a different playlist. For example, if this playlist's track 2 is
                // paused, idle is false and the requested track is not started.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over the generic start; the early return keeps
                // track 0 from being played as well, and both requests are cleared whether or not
                // anything played.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset requested start point for next time
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is switched to the shared cache file first and then
     * loads the activity's own cache file if present; this order is kept as written.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Shoutcastradio_1584021635_898e7d5258_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingAdapter = null;
            isCachingEnabled();
        }
    };

    /**
     * Brings the cache service's records for this playlist back in line with the files on disk and
     * with what the audio service is playing. The activity field must be set before execute, and
     * doInBackground reads the activity's fields on the background thread. The Boolean result
     * tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1584021635_898e7d5258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a connected cache service nothing is checked and the result
            // stays false.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is unavailable every file check below counts as missing, so cached
                // flags are cleared and downloaded states fall back to NONE.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // nowPlayingItem is only a real item when the service plays this playlist;
                    // otherwise AudioItem.empty() is compared against each track instead.
                    boolean isListeningToPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isListeningToPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                                // A cached item whose file is gone loses its cached flag. A
                                // DOWNLOADED item that is not yet flagged gets the flag when its
                                // file exists, or goes back to NONE when it does not; either way
                                // the record changed.
                                if (ci.cached) {
                                    // If item is not in file system then reset pinned flag
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState ciState = ci.state;
                                // QUEUED items start a default download only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                // PLAYING or STREAMING records that are not the item actually
                                // being played here are set to STOPPED.
                                if (downloadEnabled && ciState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((ciState == CacheItem.CacheState.PLAYING || ciState == CacheItem.CacheState.STREAMING)
                                        && (!isListeningToPlaylist || !isPlayingItem)) {
                                    // Replace stranded playing items with Stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Now set the playing, streaming or paused state from the audio service status
                            if (isListeningToPlaylist && isPlayingItem) {
                                // The current item's state is taken from the service: playing and
                                // streaming gives STREAMING, playing alone gives PLAYING, paused
                                // gives PAUSED, and a stopped service writes nothing for it.
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the write and
                                    // leaves result unchanged for this item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only detect files that have been deleted
                    int count = activity.playlist.size();
                    // Same file checks as above, but with no playback information no QUEUED
                    // download is started and no PLAYING or STREAMING record is changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        // A cached item whose file is still present needs no
                                        // change, so continue skips setting result.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so the unboxing here has a value; a
            // cancelled task or one that changed nothing leaves the list as drawn.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Cancelled and cleared in onStop so it does not outlive the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view is expanded or collapsed by startRefreshAnimation and
     * stopRefreshAnimation; null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;                   // Only set when playlist can be refreshed
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept; set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;                  // True if progress indicator should be shown when refresh action button is available
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The three player buttons are found lazily by id; updatePlayControls and onCreate fill them
     * in if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Shown on music controls background
    private int toolbarSwatchColor;

    /**
     * Next visibility the blinker applies; toggled after each tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Each tick shows or hides the time text and flips textBlinkVisible, so from false the first
     * tick hides it, the second shows it, and so on; startBlinking and stopBlinking start and stop
     * the ticks, and stopBlinking forces the text visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posts go to the main thread; the track info callbacks use it
     * so that dialog calls run there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the position display once and schedules itself again one second later while the
     * service is playing, so it stops by itself when playback stops. A position of -1 means
     * nothing is prepared and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // -1 means music has not been prepared
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        // Reset the display
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on the seek bar, otherwise on
                        // the time view below.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    // Reset the display
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // setTimeText just above looks up timeCurrentView if it was null, so the view
                    // used for the next post is the same one that shows the time.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only when the service is bound, there is a playlist, and the service's playlist matches
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Play and pause are shown in turn, never both; a playing state from the service counts only
     * when it is playing this playlist, so another list's playback shows Play here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        // Fill in the Play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Fill in the Pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Found lazily by setTimeText; also the view that the progress and blink updates act on.
     */
    private TextView timeCurrentView;

    /**
     * Copy of the last title text set by setTrackTitle, kept even when the view is absent, saved
     * in the instance state, and compared against the no_track text by the receivers.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The list shown in the RecyclerView; replaced when the manager delivers a playlist or when
     * the service already holds a matching one.
     */
    private Playlist playlist;

    /**
     * Builds the share text for one item. With a title, present album, artist and year are joined
     * in that order inside parentheses: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". A remote item then gets a space and its uri appended. Without a title
     * the uri alone is used.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With none of album, artist or year present the title stays bare, with no empty
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) details += ", " + artist;
                        if (hasYear) details += ", " + year;
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasYear) details += ", " + year;
                        } else {
                            if (hasYear) details += year;
                        }
                    }
                    title = details + ")";
                }

                // Append the link to the track when it can be shared
                trackName = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;

            } else {
                // File without metadata
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // An empty result stays empty rather than being formatted, so callers can substitute the
        // app name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, carry the saved repeat and shuffle modes onto it, move playback state from the
     * service's list, and redraw. NOT_LOADED falls back to expanding from resources, and an
     * expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the list the user saw; a service holding no playlist also counts as playing
                // this list.
                boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the field changes: getDefaultPlaylistMode falls back
                // to the current playlist's mode when nothing is saved, and the values then
                // override whatever the loaded file held.
                Playlist.RepeatMode currentRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1584021635_898e7d5258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service's current index and playback state are carried onto the new list
                    // before the adapter is refreshed, so the redrawn list shows the right current
                    // track.
                    transferServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // Enable transferred state if playing previous playlist
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_MODE_STREAM;
                    }

                    isPlayerPlaying();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so one is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1584021635_898e7d5258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    transferServicePlaylist(playlist);

                    refreshList();

                    // Enable transferred state if playing previous playlist
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_MODE_STREAM;
                    }
                    isCachingEnabled();
                }
                // Runs whether or not a playlist arrived, so the refresh indicator cannot stay
                // expanded after an expansion ends.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTag = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    // The STATUS extra has to be the name of a PlaylistStatus constant, since
                    // valueOf throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Returns true when no TelephonyManager is available, and otherwise true only when the device
     * reports a phone type other than PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        boolean idle = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            idle = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return idle;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, an item that is
     * not a live stream, and for ringtones a phone radio; the first failing check shows its toast.
     * Only when all pass is SetRingtoneService started with the item, playlist folder and ringtone
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;

                // Get audio item at context menu
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices where isPhoneIdle is false, while
                        // notification and alarm sounds go ahead.
                        if (!isPhoneIdle() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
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
     * The "material" key is passed to the shared helper; the answer depends only on that helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584021635_898e7d5258_activity_title);
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up views, restores dialog and refresh state, records the auto-play request, then starts
     * or builds the playlist. Auto-play needs both a playlist and the bound service, which is why
     * it is only recorded here and applied later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584021635_898e7d5258_activity_title);

        // Audio list uses a stub so that the player controls can be hidden
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated before the buttons are looked up, so the lookups below can
        // find views the inflated layout adds.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fill in the Play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
                playButton.setOnClickListener(this);
        }

        // Fill in the Pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Fill in the Stop button
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        {
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // The list size does not change the RecyclerView's own size, which lets it skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);

            // Use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        // -1 means not yet set; the resource id filled in here is used by AppUtils.getAppName to
        // build the fallback share text.
        if (shareIconId == -1) {
            shareIconId = AppUtils.getAppNameResId(this);
        }

        boolean infoWillBeRevealed;

        // infoWillBeRevealed becomes true when the info dialog was showing or a fetch was still
        // pending, which makes the load below use a max age of 0.
        if (savedInstanceState != null) {
            infoWillBeRevealed = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoWillBeRevealed;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Getting track info
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track info fetch was running when the state was saved; it is
            // restored so the progress dialog can fetch again.
            if (pendingItem != null) {
                infoWillBeRevealed = true;
            }

            // Track Info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Pending action
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether or not playlist can be refreshed
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoWillBeRevealed = false;
        }

        Intent intent = getIntent();

        boolean startedFromNotification;
        if (intent != null) {
            // The requested track is read only on a fresh start, so a rotation does not play it a
            // second time.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            startedFromNotification = false;
        }
        // For example, a fresh launch from the launcher gives true, while a launch from the
        // notification or any recreation with saved state gives false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // Don't start a new load or expand while the playlist manager is loading or expanding
        if (!Shoutcastradio_1584021635_898e7d5258_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584021635_898e7d5258_track_types, R.array.Shoutcastradio_1584021635_898e7d5258_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, which is 24 hours, normally, and 0 when the track info
                // dialog is showing or about to be.
                loadPlaylist(!showingTrackInfo && !infoWillBeRevealed ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays under a fixed asset folder, with the saved shuffle
                // mode, repeat off and the class name as id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Shoutcastradio_1584021635_898e7d5258/radio_playlist_146";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Shoutcastradio_1584021635_898e7d5258_track_files, R.array.Shoutcastradio_1584021635_898e7d5258_track_titles, R.array.Shoutcastradio_1584021635_898e7d5258_track_descriptions, R.array.Shoutcastradio_1584021635_898e7d5258_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist later; only a fresh
            // start needs the flags, since a recreation restored them above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584021635_898e7d5258_track_types, R.array.Shoutcastradio_1584021635_898e7d5258_track_files);
            }
            if (Shoutcastradio_1584021635_898e7d5258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its holder here and again in onDelayedAdLoad.
        LinearLayout contentAdHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdHolder);

        // The current rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so clearWarningFlags can fill it and
     * onSaveInstanceState can read its scroll offset; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the cancelled progress dialog means the next showDialog
                            // recreates it and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

    /**
     * Fills the track info dialog from the trackInfo fields; onPrepareDialog does it for the track
     * info dialog, and the track info pieces call it before showing the dialog.
     */
    void clearWarningFlags() {
            // Runs only while the dialog is meant to be visible and its view has been inflated.
            // Each section shows its heading, line and text when its value is non-empty and hides
            // all three when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title text instead of
                    // leaving the field blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
    }

    /**
     * For the progress dialog this starts the fetch that suits the item: stream info for live
     * streams (unless the uri matches lastBadHtml), asset metadata for assets, remote metadata
     * otherwise. Every result path posts to the handler, removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            clearWarningFlags();
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The item is captured in a final local so the callbacks use it even after pendingItem
            // has been cleared.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The result is delivered through a listener built with this activity and
                        // the item.
                        StreamInfoTask.ResultListener shoutcastListener = new Shoutcastradio_1584021635_898e7d5258StreamInfoListener(this, audioItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.unknown());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null result leaves title, album, artist and year null, so the title
                        // falls back to the item's own title.
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        pendingTask = null;
                        pendingItem = null;
                        // The dialog work is posted to the main-thread handler, so removeDialog
                        // and showDialog run on the UI thread whatever thread delivers the
                        // callback.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // An empty stream section hides that part of the dialog; the
                                    // description still comes from the item.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // The asset path is the folder plus "/" plus the uri: folder
                        // "Shoutcastradio_1584021635_898e7d5258/radio_playlist_146" and uri
                        // "a.mp3" give
                        // "Shoutcastradio_1584021635_898e7d5258/radio_playlist_146/a.mp3"; a null
                        // or empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1584021635_898e7d5258/radio_playlist_146";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the dialog still appears, showing only
                        // the item's title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset: the uri is handed to RemoteInfoTask with the
                // same callback.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop does not repeat it; updateNowPlaying then redraws the controls if the
     * service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the stored preferences.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to Local Service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that onStop releases the bind even if the connection has
            // not come up yet.
            serviceBinding = true;

            Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", PLAYER_MODE_STREAM);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // BIND_AUTO_CREATE creates the cache service if it is not running; the returned value
        // decides whether onStop must unbind.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584021635_898e7d5258.this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Hook onto relevant state notifications
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Restore time and buttons
        updateNowPlaying();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so they survive even
        // if the process ends before onStop.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-driven playlist is refreshed on restart. EXPANDED status expands again;
        // SAVED reloads the file with a 24 hour max age; any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584021635_898e7d5258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in order: save the playlist unless the manager is saving or expanding, cancel
     * the cache sync, unbind both services, stop the timers and blinking, and unregister the
     * receivers. Each flag and field is reset so the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Don't save the playlist if it is being saved or expanded
        if (playlistExpandable && !Shoutcastradio_1584021635_898e7d5258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, since the task reads audioCacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound || serviceBinding){
            // Unbind from service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // Removes any pending position tick posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();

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

        // Dropping the cached views makes them be looked up again, and a null trackTitleView also
        // makes updateNowPlaying set the title again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancel any running track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // The pending item is cleared even with no task, so nothing refers to it after
        // destruction.
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdHolder);
    }

    /**
     * The refresh entry is kept only when needRefreshAction is set; if an animation was asked for
     * before the menu existed, it is started now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as an always-visible icon when enabled, otherwise removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Retrieve action item if it could be created
        // If creation was pending then start it
        if (needRefreshAction) {
            // The item is kept so start and stop of the refresh animation can reach its action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Options from menu on main action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false are also passed to super; the shuffle cases do not set
        // it.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the service's now-playing text unless that is empty or
                // the no_track text, with the uri of a remote item appended after a space. Without
                // a service track, the playlist's current item is described instead, and with
                // nothing at all the app name is used.
                String trackName = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else {
                    // Use the current track of the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackName = describeTrack(playlist.getCurrentItem());
                    }
                }

                // For example, with no service and no current index trackName is still empty here,
                // so the share text names the app.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, shareIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it afterwards.
                saveListPosition();
                expandPlaylist();

                { String analyticsEventName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584021635_898e7d5258");
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                 // This entry only shows the no_current_track toast.
                 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The shuffle mode is set on the activity's playlist and on the service's playlist, which may
     * be a different object, and stored under PLAYLIST_MODE with commit, which writes
     * synchronously. A toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The service takes the repeat mode through its own setter, while the activity's playlist gets
     * the field directly; the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * One private preferences file holds both mode keys, so getDefaultRepeatMode and
     * getDefaultPlaylistMode read what these setters wrote.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the write-settings screen: if the permission is still missing, the stored
     * request is dropped; otherwise the ringtone save resumes with the stored request code and row
     * index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            } else {
                if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                    saveRingtoneWithPermission(permissionRequestCode, permissionRequestExtra);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands the whole playlist to the service and asks it to play the current index, or 0
     * with no playlist. Previous and next go to the service only when it plays this playlist;
     * otherwise they just move the local playlist cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_MODE_STREAM;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The PLAY intent carries the index and player type; getCurrentIndex is passed
                    // as it is, including -1.
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", PLAYER_MODE_STREAM);
                    startService(playIntent);

                    { String analyticsEventName = analyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021635_898e7d5258");
                    }
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Without service playback of this list the cursor moves locally, so the next Play
                // starts from the new position.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference through getDefaultPlaylistMode, not the
                // playlist field, to decide the new mode.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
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
                        default:
                            break;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index set in onCreateContextMenu; -1 is not treated as a
        // row.
        int index = item.getItemId();
        boolean handled = false;

        // handled is set true up front and cleared only for an unknown group, which then goes to
        // super.
        if (index != -1) {
            int groupId = item.getGroupId();
            handled = true;

            switch (groupId) {
                case GROUP_ID_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings permission comes first; the storage permission
                        // follows inside saveRingtoneWithPermission, either now or after the
                        // settings screen returns.
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;

                case GROUP_ID_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case GROUP_ID_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        }
                }
                    break;

                case GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        // Share text for one row comes from describeTrack, with the app name used
                        // when the item yields nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, shareIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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

                case GROUP_ID_TRACK_INFO:
                    // Storing the item before showDialog is what lets onPrepareDialog know which
                    // track to fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_ID_PL_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents that differ only in extras would otherwise be
                            // treated as the same one.
                            int requestCode = RequestCodes.next();

                            Playlist parentPlaylist = playlist;
                            String episodeTitle = audioItem.title;

                            // Intent used when download completed
                            Intent i = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            // This PLAY intent is what the cache service fires when the download
                            // ends; it names the row, player type, playlist id, manager prefix
                            // and, when present, the title.
                            i.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", PLAYER_MODE_STREAM);

                            if (parentPlaylist != null) {
                                i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", parentPlaylist.id);
                            }
                            // A second PendingIntent lets the player reload the saved playlist
                            // file through the playlist manager before playing.
                            i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1584021635_898e7d5258_PlaylistManager.getPrefix());

                            if (episodeTitle != null && !episodeTitle.isEmpty()) {
                                i.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", episodeTitle);
                            }

                            // Create intent to load a playlist
                            Intent loadIntent = Shoutcastradio_1584021635_898e7d5258_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584021635_898e7d5258_playlist.json");
                            // Flags 0 keeps any existing PendingIntent with the same code as it
                            // is.
                            i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playerIntent = PendingIntent.getService(this, requestCode, i, 0);

                            if (playerIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes through a DOWNLOAD intent carrying the autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playerIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(downloadIntent);
                                }

                                { String analyticsEventName = analyticsEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021635_898e7d5258");
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_ID_PL_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued; with no connected cache
                        // service the download is requested through a started-service intent with
                        // autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Start download at default priority
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_ID_PL_CANCEL_DOWNLOAD:
                    // Cancelling needs the connected cache service; without it this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_ID_PL_STREAM:
                case GROUP_ID_ST_PLAY_PAUSE:
                    // Both groups start the row through playTrack, which also binds the service if
                    // needed.
                    playTrack(index);

                    { String  analyticsEventName = analyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021635_898e7d5258");
                    }
                    break;

                case GROUP_ID_PL_E_PLAY:
                    // Acts only on the row the service is currently on in this playlist; auto-play
                    // is turned off and the service is sent its pause action.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_MODE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case GROUP_ID_PL_E_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_MODE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case GROUP_ID_PL_E_PLAY_FROM_BEGINNING:
                    if (audioService != null && playlist != null) {
                        // done records whether anything changed, so the list is redrawn only then.
                        boolean done = false;

                        // For the service's current row playback stops and the stored progress
                        // goes to 0; for any other row only the progress is reset, and only when
                        // the cache service is connected.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_MODE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            done = true;
                        }

                        // Adapter only updated when it needs to be
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_ID_PL_DELETE:
                    if (playlist != null) {
                        // The cached file is deleted through the connected cache service, or
                        // through a DELETE intent when it is not connected.
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Saves the fetch in progress, the dialog contents and the refresh flags under the same keys
     * onCreate reads; the keys on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written under "LastBad7Html", the key onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track Info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Pending action
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Whether or not playlist can be refreshed
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set from the display rotation in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service plays this
     * playlist; every other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String statePlaybackState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");

                int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be the name of a PlaybackState constant for valueOf to
                // succeed.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statePlaybackState);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing, so Pause shows while the stream is still
                        // being prepared, and the time is forced to zero.
                        updatePlayControls(true);
                        stopBlinking();

                        // Make sure time is at zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // Clear status text unless it shows "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlayerPlaying();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so their per-track state icons
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast rather than from the service; the seek bar
                // is moved only when it exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. Non-empty text arriving while the service
                // is stopped is blanked unless the status already shows no_track, so a stale title
                // does not reappear after Stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Besides stopping the ticks, the time text is made visible, since a blink may have stopped it
     * while hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker that marks the paused state.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The seek bar is looked up if needed and set to zero, and the time text goes back to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The three storage request codes map to ringtone, notification and alarm; a grant sets the
     * sound for the row stored in permissionRequestExtra. An empty result array means the request
     * was cancelled, and the stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestExtra, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * From API 23 the user must grant the write-settings permission separately; earlier versions
     * need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A pending ringtone request: the request code (1 to 3) and the playlist row, both -1 when
     * nothing is pending. They are held only in memory across the settings screen or the
     * permission dialog.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request is stored first so every continuation can read it. Without the storage
     * permission, either the rationale dialog or the system request runs, and the result arrives
     * in onRequestPermissionsResult under the same code; with it, the sound is set at once and the
     * request cleared.
     */
    private void saveRingtoneWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so it must still hold the value stored above.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1584021635_898e7d5258.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                            }
                        });
                return;
            }
            // Process continues in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The request code picks the RingtoneManager type; an unknown code sets nothing but still
        // clears the stored request.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * The running track info fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    protected TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched; saved under "GettingTrackInfo" and read back in
     * onCreate.
     */
    protected AudioItem pendingItem;
    /**
     * True while the info dialog should be visible; cleared by the dialog's OK and cancel and
     * saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * -1 means unset; onCreate fills it with the app name resource id.
     */
    int shareIconId = -1;

    /** Clears the fetch state, as showTrackInfo does first. */
    void cancelEnsureVisible() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it has set them. */
    void displayTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from the item and the stream info and scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title is the item title, two line separators and the song title
     * when there is one, and the stream section lists status, listeners, peak, max and bitrate.
     * Otherwise only the item title is used and the stream section is empty. Artist, album and
     * year are emptied, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.unknown() is compared by identity, so only that exact object counts as no
        // information.
        if (trackInfo != null && trackInfo != StreamInfo.unknown()) {
            String eoln = System.getProperty("line.separator");

            // For example, item title "Radio" and song title "Band - Song" give "Radio", a blank
            // line, then "Band - Song".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + eoln + eoln + trackInfo.getSongTitle() : audioItem.title;

            // A non-zero status reads as online, zero as offline.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eoln
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eoln
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eoln
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so
     * onPrepareDialog shows the item with unknown stream info.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * A file counts as present only when the cache service is connected, the name is non-empty and
     * a file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Turns a position into display text through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isPlayerPlaying() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * The saved REPEAT_MODE name, or OFF when none is saved; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Content of the track info dialog: filled by setTrackInfo or the metadata callback, shown by
     * clearWarningFlags, and saved in the instance state so a rotation shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's text, restored after layout by clearWarningFlags and reset to
     * 0 for each new result.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Overwritten in onStart from the stored player preference.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(Shoutcastradio_1584021635_898e7d5258.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the result comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     * Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionRequestExtra) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestExtra = permissionRequestExtra;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this app's package so the settings screen
                                // opens at its entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Shoutcastradio_1584021635_898e7d5258.this.permissionRequestCode = -1;
                                Shoutcastradio_1584021635_898e7d5258.this.permissionRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1584021635_898e7d5258.this.permissionRequestCode = -1;
                        Shoutcastradio_1584021635_898e7d5258.this.permissionRequestExtra = -1;
                    }
                });
    }

    /**
     * Looks up the time view the first time it is needed; a layout without it is left untouched.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A colour of -1 means take the text colour of the toolbar theme; if that theme attribute is
     * absent, toolbarColor keeps its previous value. The result then tints the play, pause and
     * stop icons and colours the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // The dark colour starts as the main colour and is replaced by the theme's accent colour
        // when a toolbar theme exists.
        toolbarDarkColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            toolbarDarkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);

        // Change color of play, pause and stop buttons and texts if they exist
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting colours used until applyToolbarTheme sets them.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarDarkColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int palatteIndex) {

        LinearLayout layout;

        // -1 means no swatch, and the controls background stays as it was.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The palette index is passed as the colour argument, so -1 makes the theme decide.
        applyToolbarTheme(palatteIndex);
    }

    /**
     * The activity uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1584021635_898e7d5258_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021635_898e7d5258_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager, which is also asked
     * to save it afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * both stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584021635_898e7d5258_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Shoutcastradio_1584021635_898e7d5258/radio_playlist_146";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // A template playlist with folder, source, modes and id but no tracks is given to the
        // manager before the service is started; the tracks themselves are named by the resource
        // ids in the intent.
        Shoutcastradio_1584021635_898e7d5258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584021635_898e7d5258_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584021635_898e7d5258_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584021635_898e7d5258_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584021635_898e7d5258_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021635_898e7d5258_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records that the animation is wanted.
        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the adapter, creating it on the first call, restores the saved scroll
     * position, then applies any pending auto-play. Auto-play lives both here and in
     * onServiceConnected because either the playlist or the service may arrive second.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584021635_898e7d5258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Runs after the playlist is set so the saved index refers to the new rows.
        restoreScrollPosition();
        // Without both a playlist and a service the auto-play requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request nothing changes and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the service over to a new playlist without losing its place. If the service already
     * holds a list that matches the new one, the track it is on is found in the new list and the
     * playback state is copied. If the service holds an unrelated list that also differs from the
     * activity's, the method returns without touching the service.
     */
    private void transferServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list equal to the old playlist skips the index search and only passes
                // on the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when the item at that index is
                    // the one being played; otherwise the item is searched for in the new list,
                    // first as an item, then by uri. For example, if the index says 3 but the
                    // playing item is now row 5, the search finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or after its state was carried over; the
            // new list becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_MODE_STREAM;
        }
    }

    /**
     * The saved PLAYLIST_MODE wins; otherwise the current playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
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

    /**
     * The playlist cursor moves even when playback cannot start. Playback starts only when the
     * adapter has an item at that row and the service is known; the service is asked to play that
     * row with auto-play off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_MODE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title again for the
            // new track.
            trackTitleView = null;
            // When the connection has dropped, the same PLAY intent is used to bind again, and the
            // connection callback redraws the controls instead of updateNowPlaying.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Scrolls to the row stored under listIndex in the activity's private preferences, 0 when none
     * is stored.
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
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index; the state name needs a non-null
     * playbackState.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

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
     * Collapsing the action view ends the indicator, and clearing progressWhenReady stops
     * onCreateOptionsMenu from starting it again later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * With no menu item yet the request is remembered in progressWhenReady and honoured by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Redraws title, time and buttons from the service, but only while it plays this playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view has not been looked up yet, which is the
                // case after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending tick is removed before posting, so repeated calls keep a single
                    // one-second loop instead of stacking several.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is given to the manager first, then the SAVE request names the file; a
     * PLAYLIST_SAVED broadcast follows.
     */
    protected void savePlaylist() {
        // Launch the save playlist service
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584021635_898e7d5258.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1584021635_898e7d5258_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584021635_898e7d5258_playlist.json");
        Shoutcastradio_1584021635_898e7d5258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            { String analyticsEventName = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584021635_898e7d5258");
            }
        }
    }

    /**
     * Builds the row menu with the group id as the action and the row index as the item id, which
     * onContextItemSelected reads back. An invalid index gives an empty menu, and a null item gets
     * the generic header with no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isPhoneIdle, matching the check in setRingtone.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) menu.add(GROUP_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
