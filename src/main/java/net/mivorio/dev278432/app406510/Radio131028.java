/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and keeps it in step
 * with two bound services: AudioService for playback and AudioCacheService for downloaded copies.
 * onCreate builds the list from resource arrays or asks the playlist manager service to load or
 * expand it. onStart binds both services and registers local broadcast receivers, and onStop
 * undoes each of these steps. The playlist field is shared with the service and can be replaced by
 * the service's own instance or by the manager's freshly loaded list. Context menu actions run as
 * chains through dialogs and permission prompts, carrying the chosen index in fields.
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
 * Serves as the click listener for the control buttons and as the row click and context menu
 * listener of PlaylistAdapter; updatePlaylistView passes this activity to the adapter for all
 * three roles.
 */
public class Radio131028 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the managed dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog shown while
     * info is fetched, and DIALOG_SHOW_TRACK_INFO is the result dialog that prepareTrackInfo opens
     * once the progress dialog is removed.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value is used both as the pendingPermissionRequest type and as the request code given
     * to ActivityCompat.requestPermissions, so onRequestPermissionsResult can map the code back to
     * a RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    /**
     * Starts at -1 and is set in onCreate from AppUtils.getAppNameResId; share actions pass it to
     * AppUtils.getAppName when they need the app name as fallback text.
     */
    int toolbarTheme = -1;
    /**
     * Last text passed to setTitleText, kept even while the title view cannot be found; it is
     * saved across recreation and compared with R.string.no_track when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu then calls
     * showRefreshing again once refreshMenuItem has been found.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefresh;

    /**
     * The list this screen shows. It may be swapped for the service's own instance on connect, or
     * for the manager's current list after a load or expansion, so a reference kept elsewhere can
     * point to an older list.
     */
    private Playlist playlist;
    private CacheSession dataLoader;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast = null;

    /**
     * Tint for the control icons, title and time text; applyThemeColor overwrites it from the
     * toolbar theme or from the palette swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so no second bind is issued while one is pending, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart; the service hand-offs in this class set
     * AudioManager.STREAM_MUSIC regardless of it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean playlistExpandable;
    /**
     * Index from the launch intent's AutoPlayTrack extra on a fresh start, -1 otherwise. The
     * service connection and updatePlaylistView each consume it once, whichever of them runs first
     * with both a playlist and a service present.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private CacheSyncTask cacheSyncTask;
    /**
     * cacheBindRequested holds the return value of bindService, so a refused bind is tried again
     * on the next onStart; cacheServiceBound is raised only once the connection callback has run.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Flipped on every blink tick; the tick shows the time text when it is true and hides it when
     * it is false.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the main thread; fetch results use
     * it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Raised in onRetainCustomNonConfigurationInstance when the activity is torn down for a
     * configuration change, and lowered again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Request type and playlist index waiting on a confirm dialog, a system permission prompt or
     * the write-settings screen; -1 in both means nothing is pending, and every exit path of the
     * flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionRequestGroup = -1;
    /**
     * Track info dialog state, held in fields so onSaveInstanceState can store it and onCreate can
     * restore it after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Holds the value given to StreamInfoTask's onError for a no-page or bad-page error;
     * isNewBadHtml compares a stream uri with it and an equal uri skips the fetch. It is volatile,
     * so a write made on any thread is visible to the thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and prepareTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Used by onStart and by playTrack for bindService. On connect it reconciles playlists and
     * applies any pending auto-play; on disconnect it only lowers the bound flag.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                    serviceBound = true;
                    // Runs before the playlist reconciliation below; syncPlaybackUi changes
                    // nothing unless the service is already on a list that matches this one.
                    syncPlaybackUi();
                    // A service paused on this list starts the time text blinking, as the Paused
                    // broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // Reconciles the two playlists. If the service already holds a non-empty list
                    // that matches this one, the activity adopts the service's instance, so both
                    // share one current index and state. If the service holds nothing, it is
                    // handed this activity's list. If it holds a different non-empty list, that
                    // list is left alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // The service is put in player type STREAM_MUSIC with auto-play off every
                                // time this activity hands it a playlist; the other hand-off
                                // points in this class do the same.
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                        }

                        // Only a stopped service, or a paused one whose list differs from this
                        // one, allows auto-play; playlist may already be the service's own
                        // instance at this point.
                        boolean canAutoPlay = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                        // An explicit AutoPlayTrack index takes precedence over first-track
                        // auto-play; both markers are cleared and the return skips the first-track
                        // branch, so neither fires again.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            return;
                        }

                        // autoPlayPending is only true on a fresh launch that did not come from a
                        // notification (see onCreate). It then starts the first track once the
                        // service is available, if canAutoPlay.
                        if (autoPlayPending) {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flag is lowered; audioService keeps its reference until onDestroy
                    // sets it to null.
                    serviceBound = false;
                }
            };

    /**
     * Sends one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
     * groupId is the playlist index carried as the context menu item id. Each failed check ends in
     * a toast: storage must be mounted, a playlist and an item at the index must exist, the item
     * must not be a live stream, and a ringtone needs phone service. The outcome arrives later as
     * a broadcast.
     */
    private void setRingtoneFromItem(int groupId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An index outside the list leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(groupId)) {
                    item = playlist.getItem(groupId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the RingtoneManager type travel as
                        // extras of the service intent.
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect, selects audio_cache.dat as the service's current file and then loads
     * Radio131028_cache.dat if it is available, in that order.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.switchCurrentFile("audio_cache.dat");
                    audioCacheService.loadFileIfAvailable("Radio131028_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Disconnect lowers the bound flag and clears dataLoader; audioCacheService
                    // keeps its reference until onStop sets it to null.
                    cacheServiceBound = false;
                    dataLoader = null;
                }
            };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the audio service's state, then redraws the list if anything changed. It reads
     * everything through owner and does nothing unless owner has both a playlist and a bound cache
     * service. Cancelling stops the item loop and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131028 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; the adapter is notified only when a record
            // changed, the task was not cancelled and the list view exists.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Checked once per run; only QUEUED items depend on it.
                boolean isOnline = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // When the service is on this list, its current item is the one that may be
                    // marked PLAYING, STREAMING or PAUSED; otherwise isCurrent is tested against
                    // AudioItem.empty().
                    boolean playingCurrent = owner.playlist.matches(owner.audioService.getPlaylist());

                    AudioItem currentItem = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The size is read once, and isCancelled is checked before each item so a
                    // cancel stops the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A flagged item whose file is gone loses its flag. A DOWNLOADED
                                // item is flagged if its file is
                                // usable and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean cacheOk = owner.cachedFileExists(cacheItem.fileName);
                                    if (!cacheOk) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = owner.cachedFileExists(cacheItem.fileName);
                                    if (cacheOk) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when the device is online,
                                // the item is downloadable and it is not a live stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.downloadDefault(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The current item then gets the live state: STREAMING or PLAYING
                            // while the service plays, depending on isStreaming, and PAUSED while
                            // it is paused; any other state leaves the record as it is.
                            if (playingCurrent && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);

                                if (cacheItem.cached) {
                                    boolean cacheOk = owner.cachedFileExists(cacheItem.fileName);
                                    if (cacheOk) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(path, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = owner.cachedFileExists(cacheItem.fileName);
                                    if (cacheOk) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return updateUi;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds from it exists on disk; with no service the file counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any value other than the three
     * constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Each tick flips the time text between visible and invisible, so a paused track shows a
     * blinking time; Blinker drives the timing.
     */
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    TextView timeTextView = timeCurrentView;

                    if (timeTextView != null) {
                        timeTextView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Called when the service on this list is paused: on connect, on a Paused broadcast and after
     * a playlist load.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stops blinking and leaves the time text visible
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again when the field is null, as it is after onStop, then zeroes it and
     * the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Lowercases the type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Non-empty text is wrapped in R.string.listening_to; empty text gives "". For title "Song",
     * artist "A", no album and genre "G" the inner text is "Song (A, G)". A remote item then gets a
     * space and its uri, and an untitled item uses its uri or "".
     */
    private String listeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third part of the parenthesis is read from item.year.
                String genre = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                // Worked example: artist empty, album "B" and third part "C" give "Song (B, C)";
                // only "C" gives "Song (C)"; no parts at all leave "Song" without brackets.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += (", " + album);
                        }

                        if (hasGenre) {
                            title += (", " + genre);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasGenre) {
                            title += (", " + genre);
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                // A remote item appends a space and its uri even after the bracketed parts, so
                // "Song (A)" becomes "Song (A) " followed by the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }

            text = title;
        }

        String result = text.length() == 0 ? "" : getString(R.string.listening_to, text);
        return result;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four track resource arrays
     * and save it as Radio131028_playlist.json. Before the intent is sent, a playlist built
     * without added tracks, with this class's id, the stored shuffle mode and repeat OFF, is set
     * as the manager's current list. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131028_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        String expanded = "Radio131028/radio_playlist_99";
        playlistExpander.folder = expanded;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist current = playlistExpander.build();
        Radio131028_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131028_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131028_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131028_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131028_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio131028_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays until the expanded or error broadcast calls hideRefreshing.
        showRefreshing();
    }

    /**
     * Binds playlist to the list view, creating the adapter on first use and giving the existing
     * one the new list afterwards, then scrolls to the saved position. With a service present it
     * also consumes a pending auto-play the same way the service connection does.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio131028);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;

            // An explicit track plays only when the service is stopped, or is paused on a different
            // list. The marker is cleared either way so it is used at most once.
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean linked = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !linked)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play it returns early, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                servicePlaylist = audioService.getPlaylist();
                boolean linked = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !linked)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so an explicit track also clears the first-track
            // marker.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE; scroll
     * position and track state live in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: saved PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saved REPEAT_MODE, or OFF when none is stored; valueOf throws for a stored name that is not
     * a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index, in this activity's own preferences; commit writes
     * synchronously. Called from onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or this activity's playlist is missing. Otherwise matches
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.matches(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * Scrolls to the saved listIndex, 0 when none is stored; the stored playerState and
     * currentTrack are not read here.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device that reports
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise remembers the request so
     * onCreateOptionsMenu can apply it later.
     */
    private void showRefreshing() {
        boolean startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        startProgressOnReady = startProgressWhenReady;
    }

    /**
     * Collapses the refresh action and drops any request that was waiting for the menu.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * A row tap: negative positions are ignored, any other position plays that index and logs a
     * Play event.
     */
    @Override
    public final void onItemClick(int groupId) {
        if(groupId < 0) {
            return;
        }

        playTrack(groupId);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio131028");
    }

    /**
     * Each entry carries the playlist index as its item id and the action as its group id, which
     * onContextItemSelected switches on. Nothing is added for an invalid index; the info entry
     * needs a non-null item and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupId = item.getItemId();

        if (groupId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Both groups play the index and log a Play event, the same as a row tap.
            case 14 :
            case 15 :
                handled = true;
                playTrack(groupId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio131028");
                break;
            // Stop and pause act only when the service is playing this list and the index is
            // the current one.
            case 17 :
                handled = true;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());

                        if (isPlaying && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 16 :
                handled = true;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());

                        if (isPlaying && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18 :
                handled = true;
                // Resets the service when it is on this list and the index is current, and zeroes
                // the item's saved progress when the cache service is bound. Without a bound audio
                // service nothing happens.
                boolean statusChanged = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());

                        if (isPlaying && playlist.isCurrentIndex(groupId)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(groupId), 0);
                            }
                            statusChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(groupId), 0);
                            statusChanged = true;
                        }
                        // The redraw lets the row show its cleared progress or new state.
                        if (statusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads a non-live, downloadable item: directly through the bound cache service,
            // or, when it is not bound, by starting AudioCacheService with a DOWNLOAD intent and
            // auto-play off.
            case 12 :
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(groupId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13 :
                handled = true;
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(groupId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Downloads the item and plays it once done. A PendingIntent to AudioService's PLAY
            // action carries the index, player type, playlist id, the manager's action prefix, the
            // item title when present, and a nested PendingIntent for the manager's load intent of
            // Radio131028_playlist.json.
            case 11 :
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(groupId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // two are not merged with each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String playlistTitle = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", groupId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio131028_PlaylistManager.getActionPrefix());

                        if (playlistTitle != null && !playlistTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", playlistTitle);
                        }

                        Intent loadPlaylistIntent = Radio131028_PlaylistManager.createLoadIntent(this, "Radio131028_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download is handed the play PendingIntent, either through the bound
                        // service or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent with
                        // auto-play on.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio131028");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound service or with a DELETE intent
            // to AudioCacheService.
            case 19 :
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(groupId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog then starts the info
            // fetch for trackInfoItem.
            case 6 :
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(groupId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, notification and alarm entries first need WRITE_SETTINGS and then storage
            // permission; each step stores the type and index in the pending fields before asking.
            case 1 : {
                handled = true;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_RINGTONE, groupId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, groupId);
                    }
                }
                break;
            }
            case 2 : {
                handled = true;
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_NOTIFICATION, groupId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, groupId);
                    }
                }
                break;
            }
            case 3 : {
                handled = true;
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_ALARM, groupId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, groupId);
                    }
                }
                break;
            }
            // Shares the item's listening-to text as plain text, or the app name wrapped in
            // R.string.listening_to when that text is empty.
            case 4 : {
                handled = true;

                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(groupId);
                        if (audioItem != null) {
                            String text = listeningToText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            default :
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Second step of the sound-setting chain. With WRITE_EXTERNAL_STORAGE granted it sets the
     * sound at once and clears the pending fields. Otherwise it requests the permission, behind a
     * confirm dialog when the platform asks for a rationale, with the request type as the request
     * code; the pending fields stay set so onRequestPermissionsResult can finish.
     */
    private void handleStoragePermission(int requestType, int groupId) {
        pendingPermissionRequest = requestType;
        pendingPermissionRequestGroup = groupId;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The code is read from the field when OK is pressed; it
                                        // still holds the type stored at the top of this method.
                                        ActivityCompat.requestPermissions(Radio131028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingPermissionRequest = -1;
                                        pendingPermissionRequestGroup = -1;
                                        break;
                                    default :
                                        pendingPermissionRequest = -1;
                                        pendingPermissionRequestGroup = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestGroup = -1;
                            }
                        });
                // Returns before the reset below so the pending fields survive until the
                // permission result arrives.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                return;
            }
        } else {
            // A type other than the three constants does nothing here.
            switch (requestType) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(groupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(groupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFromItem(groupId, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionRequestGroup = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Settings.System.canWrite exists from Android M on; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        final boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * First step of the chain: after a confirm dialog, opens the system screen where
     * WRITE_SETTINGS can be granted to this package, with request code 50; onActivityResult checks
     * again and moves on. Cancel or back clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestType, int groupId) {
        pendingPermissionRequest = requestType;
        pendingPermissionRequestGroup = groupId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestGroup = -1;
                                break;
                            default :
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestGroup = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionRequestGroup = -1;
                    }
                });
    }

    /**
     * The request code is the type passed to requestPermissions. A grant of the first requested
     * permission sets the sound for the index in pendingPermissionRequestGroup; denied or empty
     * results do nothing. Every result, including those passed to the superclass, clears the
     * pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionRequestGroup = -1;
    }

    /**
     * Handles the control strip and the shuffle and repeat indicators. Play, pause and stop are
     * sent to the bound service as intents and do nothing without it. Next and previous go to the
     * service only when it is on this list; otherwise they just move this playlist's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play :
                if (audioService != null) {
                    // Play hands this playlist to the service first and starts from its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio131028");
                }
                break;
            case R.id.pause :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next :
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev :
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the saved
            // preference decides the current state.
            case R.id.indicator_shuffle :
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat :
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, or OFF when there is no playlist or mode.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service is on this
     * playlist; broadcasts about any other list are dropped first. State changes also redraw the
     * rows so each row shows the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button and
                    // zeroes progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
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
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar when it exists and always write the formatted
                // time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                boolean isEmpty = title == null || title.length() == 0;

                // An empty text shows R.string.no_track; a non-empty one is blanked while the
                // service is stopped and the title is not already the no-track text.
                if (isEmpty) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTitleText(title);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");

                // An error replaces the title only when a message is present.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Receives results of the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current list, stamp it with the stored modes, pass it to the service and rebind
     * the view; LOADED also saves it and refreshes the controls, while EXPANDED ends the refresh
     * indicator. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status ends the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Linked means the service has no list or its list matches the current one; it is
                // computed before playlist is replaced, so it compares against the list shown so
                // far.
                boolean isPlaylistLinked = audioService != null && ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist));

                // A freshly loaded list gets the repeat mode from getRepeatMode and the shuffle
                // mode from getPlaylistMode, whatever the stored file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio131028_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    savePlaylist();

                    // A linked service is given the new list once more after syncServicePlaylist,
                    // with the stream type reset.
                    if (isPlaylistLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistLinked = audioService != null && ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio131028_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (isPlaylistLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshing();
            } else if ("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is skipped; a name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list the new one is handed over as it is, keeping its own current
            // index.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers have already set playlist to newPlaylist, so this tests whether the
                // service holds a different list; a non-matching one makes the method return and
                // leaves the service alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Worked example: the service is on index 4 with current item X; if its item
                    // at 4 is X the index stays 4, otherwise newPlaylist.indexOf(X), then
                    // indexOfUri of X's uri, decides; -1 or an invalid index leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, even when the two lists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Finds the time view on first use and keeps it for later calls.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets this playlist's current index, then, when the adapter has an item at that index and a
     * service is bound, hands the playlist to the service and starts its PLAY action with the
     * index. trackTitleView is cleared so the next syncPlaybackUi finds the view again and
     * rewrites the now-playing text. Without a bound service the same intent is used to bind, and
     * the connection callback syncs the controls.
     */
    private void playTrack(int groupId) {
        if (playlist != null) {
            playlist.setCurrentIndex(groupId);
        }

        // recyclerView must already exist here, while its adapter may still be null.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(groupId) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", groupId);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Copies the service's state into the controls, but only while the service is on this
     * playlist. The now-playing title is written only when trackTitleView is null, as it is after
     * playTrack or onStop cleared it. While playing, it schedules progressRunnable one second out,
     * removing a queued copy first so only one chain runs.
     */
    void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();

            if (hasTrack) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the caller reports playing
     * and the service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes playlist as the manager's current list, then asks the manager to write
     * Radio131028_playlist.json; the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.action.SAVE",
                null, this, Radio131028_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio131028_playlist.json");
        Radio131028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can be saved and
     * restored later.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Writes the service position to the seek bar and time text, and reposts itself one second
     * later while the service plays, so the chain ends once playback stops. It posts on the seek
     * bar when one exists and on the time view otherwise; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the track info dialog state, the refresh flags and the title text; onCreate reads the
     * same keys back. The scroll offset is read from the dialog's scroll view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key must match the one onCreate reads.
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds the controls and the list, restores saved state, then gets a playlist in one of three
     * ways: with the manager idle and an expandable list it requests a load; with a non-expandable
     * list it builds the list from the resource arrays at once; with the manager busy it waits for
     * its broadcast. Auto-play markers come from the launch intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131028_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getAppNameResId(this);
        }

        boolean fromNotification = false;
        boolean savedNeedRefresh;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was in progress, forces a fresh load with
            // maxAge 0 below.
            savedNeedRefresh = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedNeedRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String state = savedInstanceState.getString("StatusText");
            statusText = state;
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedNeedRefresh = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // On recreation the extra is ignored, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without fromNotification sets it; a launch from a notification
        // or any recreation leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // isLoading true means a load is already running, so this instance only waits for its
        // broadcast.
        if (!Radio131028_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131028_track_types,
                    R.array.Radio131028_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 86400000; // Default is a 24-hour cache

                if (showingTrackInfo || savedNeedRefresh) {
                    maxAge = 0; // Refresh when showing track info
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                String expanded = "Radio131028/radio_playlist_99";
                playlistExpander.folder = expanded;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Radio131028_track_files,
                        R.array.Radio131028_track_titles,
                        R.array.Radio131028_track_descriptions,
                        R.array.Radio131028_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; on recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131028_track_types,
                        R.array.Radio131028_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio131028_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the file name and the maximum age
     * in milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.action.LOAD",
                null, this, Radio131028_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio131028_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * canWriteSettings is asked again, and a pending request moves on to the storage step when
     * allowed and is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionRequestGroup != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionRequestGroup);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionRequestGroup = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Loads the content ad again into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onPause() {
        // Saves the scroll position and track state on every pause.
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back from stopped with an expandable list: status EXPANDED runs the expansion again, status
     * SAVED reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio131028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The repeat items need a playlist; the shuffle items update the mode even without one but
     * leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh :
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio131028");
                break;
            // With a track in the service, the text is its now-playing title wrapped in
            // R.string.listening_to, unless that title is the no-track text, plus the uri for a
            // remote item; otherwise listeningToText describes the playlist's current item. An
            // empty result falls back to the app name.
            case R.id.share :
                handled = true;

                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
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
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        text = listeningToText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop :
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Writes the mode to this playlist, to the service's playlist, which may be the same object,
     * and to PLAYLIST_MODE, then shows the message if there is one; menu calls pass null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setRepeatMode rather than its playlist field, then sets this
     * playlist and REPEAT_MODE; a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the message rather than queue new toasts.
     */
    private void showToast(String message) {
        if (message != null) {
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
     * A primary of -1 leaves the controls background unchanged; the secondary color is passed on
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondary);
    }

    /**
     * Picks the tint: with secondary -1 it takes the toolbar theme's text color, keeping the
     * previous value when the theme attribute is unset; otherwise it uses secondary.
     * secondaryColor defaults to that tint and becomes the theme's accent when a toolbar theme
     * exists. Only primaryColor is applied, to the three control icons and the title and time
     * text.
     */
    private void applyThemeColor(int secondary) {
        int toolbarId;

        if (secondary == -1) {
            toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                int primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                primaryColor = primary;
            }
        } else {
            primaryColor = secondary;
        }
        secondaryColor = primaryColor;
        toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The share item is forced into the action bar with its icon when enabled, and removed
     * otherwise. The refresh item is kept only when needRefresh is set, and a refresh requested
     * earlier through showRefreshing is applied now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshing();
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio131028_activity_title);
        return title;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from R.array.activity_000_classes.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service with a START intent unless a bind is active or pending, binds the
     * cache service unless a bind was already accepted, registers the three local receivers when
     * absent, and syncs the controls; onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The return value of bindService is kept, so a refused bind leaves the flag false and
            // is tried again at the next start.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio131028.this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio131028.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, stops the
     * blinking, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131028_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        // The title view is found again by setTitleText and the seek bar by resetProgress.
        seekBar = null;

        hideRefreshing();
    }

    /**
     * Cancels a running info fetch and clears the item and service references before the
     * superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Supplies audio_main as this activity's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two managed dialogs. DIALOG_SHOW_TRACK_INFO inflates audio_track_info into
     * trackInfoView, which the fill method and onSaveInstanceState read; OK and cancel both lower
     * showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops a running fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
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
            case DIALOG_GETTING_TRACK_INFO :
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            Radio131028.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown. For the result dialog it fills the views; for the
     * progress dialog it starts the fetch for trackInfoItem: StreamInfoTask for a live stream
     * whose uri is not lastBadHtml, AssetInfoTask on an opened file descriptor for an asset, and
     * RemoteInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            clearTrackInfoDisplayAfterAdelay();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A uri equal to lastBadHtml goes straight to unknown info without starting a
                    // fetch.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                prepareTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only no-page and bad-page errors are recorded; other codes leave
                                // lastBadHtml unchanged.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = html;
                                }
                            }

                            public void onStreamInfoFail() {
                                prepareTrackInfo(item, StreamInfo.unknown());
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        prepareTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback listener = new Radio131028TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            String name = item.uri;
                            // Asset names resolve under the playlist folder, or the fixed folder
                            // without a playlist; for example uri "track.mp3" in folder F opens
                            // "F/track.mp3", and an empty folder uses the uri alone.
                            String audioFolder = playlist != null ? playlist.folder : "Radio131028/radio_playlist_99";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                name = audioFolder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the task and item, then a posted step closes
                            // the progress dialog and toasts the item title, running after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio131028.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio131028.this,
                                                getString(R.string.no_track_info, item.title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no selected item, a posted step closes the progress dialog and shows a
                // toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio131028.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio131028.this, R.string.no_selected_track,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /** Dialog 2 shows the trackInfo fields; onPrepareDialog and the track info pieces call this. */
    void clearTrackInfoDisplayAfterAdelay() {
            // Fills only while showingTrackInfo is set and the view exists. Each of artist, album,
            // year, stream stats and description shows its heading, rule and text when non-empty
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;

                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows R.string.track_has_no_title.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView bodyView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(trackInfoArtist);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                bodyView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(trackInfoAlbum);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                bodyView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(trackInfoYear);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(trackInfoShoutcast);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                bodyView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(trackInfoDescription);
                        bodyView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted step, and only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

            }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields from the item and, for known stream info, from the stream stats.
     * Example: song title "Tune" on item "Station" gives "Station", two line separators, then
     * "Tune"; an empty song title gives just "Station". Artist, album and year are always emptied,
     * and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.unknown()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            // The stats block lists online or offline status, chosen by info.status being
            // non-zero, then current and unique listeners, peak, maximum and bitrate, one per
            // line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. It clears the task and item, then on the handler removes
     * the progress dialog, fills the fields, resets the scroll and raises showingTrackInfo before
     * showDialog, because the fill done in onPrepareDialog checks that flag.
     */
    void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio131028.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio131028.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** New track info is shown from the top, as prepareTrackInfo does. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
