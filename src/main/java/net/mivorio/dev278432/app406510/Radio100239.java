/*
 * Runs a radio screen made of three parts: a RecyclerView list of stations and tracks, playback
 * controls bound to AudioService, and cache actions routed to AudioCacheService. The playlist is
 * either built in place from resource arrays or obtained from Radio100239_PlaylistManager. The
 * manager answers with local broadcasts and hands the playlist over through a static pending slot.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. In
 * between, the binding callback and the playlist receiver each reconcile the activity's playlist
 * with the one the service holds and perform a one-time auto play. Context menu entries lead to a
 * track info dialog filled by background tasks, to sharing and caching, and, after write-settings
 * and storage permission steps, to setting a ringtone, notification or alarm sound.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it installs in setupPlaylistAdapter, so every list interaction
 * comes back into this class.
 */
public class Radio100239 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it with the
     * tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch other than -1 received in onToolbarSwatchReady, applied as the music controls'
     * background color.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Nearly every method
     * checks it for null, because the bind started in onStart completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Holds the return value of bindService for the cache service. A failed bind stays false, so
     * the next onStart tries again, and onStop unbinds only when it is true.
     */
    private boolean cacheBindRequested;
    /**
     * Null until cacheConnection connects and again after onStop. Cache actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are registered through this manager rather than system-wide, so they only see
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from its ScrollView on save, reapplied
     * in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the info dialog. They go into the bundle, so a
     * recreated activity can show the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and
     * onCreate treats a restored one as a pending info request.
     */
    AudioItem pendingItem;
    /**
     * Fetch currently running for pendingItem: the stream, asset or remote info task. Cancelling
     * dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the text given to onError for the two no-page codes, and isNewStreamUrl compares
     * stream uris with it. Being volatile, a write from any thread becomes visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by Radio100239_PlaylistManager. It makes
     * onCreate load instead of build, and drives the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first track starts once
     * both the playlist and the service exist, in whichever of setupPlaylistAdapter or
     * onServiceConnected runs last, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu is built, and also when the
     * menu was built without a refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can start it; it is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be showing. Its OK button or a cancel clears it, and it is
     * saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. When it matches the service's playlist it is replaced by the
     * service's own instance, so index and state changes made by the service appear here.
     */
    private Playlist playlist;
    private CacheSession statusTask;
    /**
     * Control views are looked up lazily with findViewById the first time they are needed. onStop
     * drops trackTitleView and seekBar so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name used in the fallback share text; -1 until onCreate fills
     * it.
     */
    int listeningCategory = -1;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and list index, kept while
     * permission dialogs or the settings screen are open. -1 in both means no request is waiting.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * creating another.
     */
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarAltColor = -536870913;
    /**
     * serviceBindRequested is set before bindService is called, so onStart and playTrack do not
     * bind twice while the connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of a selected entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blinker tick applies to the time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread; task callbacks use it to swap dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * List index from the launching intent's AutoPlayTrack extra, read on first creation only; -1
     * means none. It takes precedence over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. It decides which playlist instance both sides share and
     * performs any auto play that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the null checks below
            // cover an empty reference.
            Radio100239.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio100239.this.serviceBound = true;
            // updatePlaybackUi does nothing unless the service is already playing this playlist.
            Radio100239.this.updatePlaybackUi();
            // Reattaching to a paused session restarts the blinking time text, as a Paused
            // broadcast would.
            if (Radio100239.this.audioService != null && Radio100239.this.isPlayingCurrentPlaylist()
                    && Radio100239.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio100239.this.startBlinking();
            }
            // Reconciliation needs both a playlist and the service. Without a playlist yet,
            // setupPlaylistAdapter performs the auto play later.
            if (Radio100239.this.playlist != null && Radio100239.this.audioService != null) {
                Playlist servicePlaylist = Radio100239.this.audioService.getPlaylist();
                // A service already holding a matching playlist wins: its instance replaces ours,
                // so the current index and state come from the service. A service with no tracks
                // is given our playlist instead, with service auto play turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio100239.this.playlist.matches(servicePlaylist)) {
                        Radio100239.this.playlist = servicePlaylist;
                        Radio100239.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio100239.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance too, so the list shows
                        // the playlist the service keeps updating.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio100239.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio100239.this.audioService.setPlaylist(Radio100239.this.playlist);
                    Radio100239.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio100239.this.audioService.setAutoPlay(false);
                }
                if (Radio100239.this.autoPlayTrack >= 0) {
                    // && binds tighter than ||, so the track plays when the service is stopped, or
                    // when it is paused on another playlist. For example, a service paused on this
                    // same playlist is left alone, and returning to the screen does not restart
                    // anything.
                    if (Radio100239.this.audioService.isStopped() || Radio100239.this.audioService.isPaused() && !Radio100239.this.playlist.matches(Radio100239.this.audioService.getPlaylist())) {
                        Radio100239.this.playTrack(Radio100239.this.autoPlayTrack);
                    }
                    // Both flags are cleared, so auto play happens at most once. The return skips
                    // the generic autoPlayPending branch below.
                    Radio100239.this.autoPlayTrack = -1;
                    Radio100239.this.autoPlayPending = false;
                    return;
                }
                // Without a specific track, auto play starts index 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (Radio100239.this.autoPlayPending) {
                    if (Radio100239.this.audioService.isStopped() || Radio100239.this.audioService.isPaused() && !Radio100239.this.playlist.matches(Radio100239.this.audioService.getPlaylist())) {
                        Radio100239.this.playTrack(0);
                    }
                    Radio100239.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio100239.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding, which lets the context menu and CacheSyncTask call
     * the cache service directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio100239.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio100239.this.cacheBound = true;
            // Selects audio_cache.dat as the service's current file, then loads this screen's own
            // cache file if one exists.
            Radio100239.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio100239.this.audioCacheService.loadFileIfAvailable("Radio100239_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio100239.this.cacheBound = false;
            Radio100239.this.statusTask = null;
        }
    };
    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * view's space, so the controls do not shift while it blinks.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks that come before the time view has been looked up do nothing.
            if (Radio100239.this.currentTimeView != null) {
                int visibility;
                if (Radio100239.this.titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Radio100239.this.currentTimeView.setVisibility(visibility);
                // The flag flips after it is used. It starts false, so the first tick hides the
                // text, the second shows it, and so on.
                Radio100239.this.titleBlinkVisible = !Radio100239.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second. Each run schedules the next only while the
     * service reports playing, so the chain ends by itself on pause or stop. updatePlaybackUi
     * starts it and onStop removes pending runs from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio100239.this.audioService != null) {
                if (Radio100239.this.seekBar != null) {
                    int position = Radio100239.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1) {
                        Radio100239.this.seekBar.setProgress(position);
                        Radio100239.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Radio100239.this.seekBar.setProgress(position);
                        Radio100239.this.setCurrentTimeText("0:00");
                    }
                    // With a seek bar the next run is posted on the bar; without one it is posted
                    // on the time text view.
                    if (Radio100239.this.audioService.isPlaying()) {
                        Radio100239.this.seekBar.postDelayed(Radio100239.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is refreshed.
                int position = Radio100239.this.audioService.getPosition();
                if (position != -1) {
                    Radio100239.this.setCurrentTimeText(formatTime(position));
                } else {
                    Radio100239.this.setCurrentTimeText("0:00");
                }
                if (Radio100239.this.audioService.isPlaying()) {
                    Radio100239.this.currentTimeView.postDelayed(Radio100239.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and a title alone gives "Song". A remote item adds a space and its uri, and an item
     * without a title falls back to its uri. Non-empty text is wrapped in the listening_to string,
     * while empty text returns "" so callers can substitute the app name.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. The parts always come in the order artist, album, year, with ", "
                // between those present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With no artist and no album only the year goes inside, as in "Song
                        // (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // With no artist but an album the result is "Song (B, 1999)" or "Song
                        // (B)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a remote item always becomes the title,
                // one space, then the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Records the request first, so the dialog callbacks, onActivityResult and
     * onRequestPermissionsResult can read it. The request code given to requestPermissions is the
     * kind itself, so cases 1 to 3 in onRequestPermissionsResult map straight back to ringtone,
     * notification and alarm.
     */
    private void checkStoragePermission(int type, int index) {
        this.pendingRequest = type;
        this.pendingIndex = index;
        // When the permission is already held, the request is acted on at once below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog comes first. OK requests the
            // permission with pendingRequest as the code, and cancel or dismissal forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button, like cancelling, abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio100239.this.pendingRequest = -1;
                                Radio100239.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio100239.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio100239.this.pendingRequest);
                                return;
                            default:
                                Radio100239.this.pendingRequest = -1;
                                Radio100239.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio100239.this.pendingRequest = -1;
                        Radio100239.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // When no explanation is needed the permission is requested directly, and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With the permission already held, kinds 1, 2 and 3 become the ringtone, notification and
        // alarm types. Any other kind does nothing, and the request is cleared either way.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequest = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds. The result comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onRestart passes 86400000 ms, which is 24
     * hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.action.LOAD", null,
                this, Radio100239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio100239_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by cancelling.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the stream info listener. The task and pending item are cleared at once, and the
     * dialog swap is posted to uiHandler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, before the filled info
                    // dialog 2 is shown with its scroll reset to the top.
                    Radio100239.this.removeDialog(3);
                    Radio100239.this.fillTrackInfo(item, info);
                    Radio100239.this.trackInfoScrollY = 0;
                    Radio100239.this.showingTrackInfo = true;
                    Radio100239.this.showDialog(2);
                    Radio100239.this.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist (these can be the
     * same object), then stores its name under PLAYLIST_MODE, which getShuffleMode reads before
     * anything else. commit writes synchronously. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the activity playlist, then stores it under
     * REPEAT_MODE, which getRepeatMode applies to every playlist the manager delivers.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * With Shoutcast info, the song title goes under the item title after a blank line, for
     * example "Station", separator, separator, "Song". The Shoutcast text is five lines: status,
     * current and unique listeners, peak, max and bitrate. Artist, album and year are always
     * cleared; only a file's lookup fills them afterwards.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared by reference, so only the very instance returned by StreamInfo.unknown()
        // counts as no info.
        if (info != null && info != StreamInfo.unknown()) {
            // The platform line separator builds both the title block and the five-line Shoutcast
            // text.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item on every path, so it shows even when no stream info
        // came back.
        trackInfoDescription = item.description;
    }

    /**
     * Pause is shown only when playback runs and the service is playing this screen's playlist;
     * otherwise play is shown. The hidden button is GONE, so the visible one takes its place.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null url never counts as new, so no fetch is started for it. Any other url counts as new
     * unless it equals the stored bad-page text.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it is true
     * only if a file exists at the service's cached path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Before the storage step, the user must allow system settings changes in a separate settings
     * screen. OK opens that screen for this package with request code 50, and onActivityResult
     * then continues with checkStoragePermission. Cancel or dismissal forgets the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequest = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio100239.this.pendingRequest = -1;
                        Radio100239.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                            Radio100239.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio100239.this.pendingRequest = -1;
                        Radio100239.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio100239.this.pendingRequest = -1;
                Radio100239.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused.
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
     * Hands newPlaylist to the service while keeping what the service is playing. In both callers
     * the activity's playlist has already been replaced by newPlaylist, so the equality test
     * compares the service's playlist with the incoming one. When the two differ but still match,
     * the current index is carried over, and the playback state is always copied from the service.
     * With no service or a null newPlaylist nothing happens.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    // A service playlist that does not match the new one is left alone; the method
                    // returns without calling setPlaylist.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, the
                    // item is looked up in newPlaylist by identity, then by uri. Example: the
                    // service plays X at its index 3 and newPlaylist holds X at 5, so the new
                    // current index becomes 5.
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
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service held no playlist at all, which simply installs
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * A color of -1 means taking the text color of the toolbar theme attribute. When that
     * attribute resolves to 0 the previous toolbarThemeColor is kept. The alternate color falls
     * back to the theme color when there is no theme.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }
        toolbarAltColor = this.toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.toolbarThemeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN tints only the opaque pixels of each icon, so the button shapes keep their
            // outline.
            play.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarThemeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, a non-live item and,
     * for the ringtone type, a phone. The first failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. For
     * example, an index outside the playlist gives a null item and the could_not_get_selected_item
     * message.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use; if it is missing, the text is not shown anywhere.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current in the activity's playlist first. It plays the track only when
     * the adapter has an item at that index and the service is bound; otherwise only the local
     * marker moves. The service gets the playlist and is started with its play action and
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the now-playing text
            // again, because it only does that while the view is null.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind, and playbackConnection
            // refreshes the controls once connected.
            if (!serviceBound) {
                serviceBindRequested = true;
                // The connection callback then finishes the UI update.
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist template with the folder, the stored shuffle mode, repeat OFF and this
     * class name as id, and places it in the manager's static pending slot. The EXPAND intent
     * names the four resource arrays and the JSON file and asks for a save afterwards. The refresh
     * progress started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100239_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio100239/radio_playlist_65";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio100239_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100239_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100239_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100239_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100239_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio100239_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Installs an adapter on the first call and swaps the playlist into it on later calls, then
     * restores the saved scroll position. Auto play runs here when the service is already bound;
     * otherwise the flags wait for onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100239));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when stopped, or when paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing was played, and autoPlayPending is
                // cleared below on both branches.
                autoPlayTrack = -1;
            } else {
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

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Returns the stored REPEAT_MODE, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the index saveListPosition stored in this activity's own preferences, or to 0
     * when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, becomes 0. The
     * playlist's playback state name and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Besides stopping the blinker, forces the time text visible so it cannot stay hidden after an
     * odd tick.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central test for reacting to the service: the service must hold a playlist that matches
     * this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions need no runtime grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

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
     * A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, disables the ringtone option.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so a read-only mount counts as not
        // mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
     * records the request, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also drops any deferred request, so a menu built later shows no progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. The status text is set only while the
        // title view is still unresolved, which is the case after onStop or playTrack. The updater
        // is removed before it is posted, so only one one-second chain runs.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static pending slot, then the SAVE action is started
     * with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.action.SAVE", null,
                this, Radio100239_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio100239_playlist.json");
        Radio100239_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio100239");
    }

    /**
     * Each entry's item id is the list index and its group id the action: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. onContextItemSelected dispatches on the same
     * numbers. The ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100239_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the tag "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettingsPermission.
     * If the user granted access and a request is still waiting, the storage step runs next; if
     * not, the request is dropped. Every code is still passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 without a playlist) and the music stream type, and pause and
     * stop go straight to the service. Prev and next use the service when it plays this playlist.
     * Otherwise they only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service on every play press, before the start
                    // intent is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100239");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                    // getShuffleMode reports.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a null playlist or
                    // mode counts as OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the list index and the group id the action, including groups 11 to 19.
     * Handled groups return true even when a guard skips the action. Unknown groups and an item id
     * of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm each need their allowed flag, then the
            // write-settings grant, then the storage permission. Each step passes the kind and
            // index on.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share builds a text/plain SEND intent. An item with no usable text falls
                    // back to listening_to with the app name.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = getShareText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, listeningCategory))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                // download the track and start playing it once cached
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify for download with auto play.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // RequestCodes.next() is called twice, once for the play PendingIntent and
                        // once for the playlist-load PendingIntent, so the two do not share a
                        // request code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        // The play intent carries the track index, stream type, playlist id,
                        // manager prefix, a non-empty title and a pending load intent for the
                        // saved playlist file.
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100239_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100239_PlaylistManager.createLoadIntent(this,
                                "Radio100239_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // The PendingIntent goes to the cache service, either directly when
                            // bound or inside a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio100239");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download without auto play, through the bound service or through a DOWNLOAD
                // intent with AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.downloadDefault(selected.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the track at the index.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio100239");
                break;
            case 16:
                // Pause and stop apply only to the track the service is currently playing from
                // this playlist.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the item's stored progress to 0, stopping playback first when it is the
                // current track. The list is redrawn only when something changed; without the
                // cache service a non-current item is left as it is.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, then obtains the playlist.
     * The playlist comes from the manager when expandable, is built in place from the resource
     * arrays otherwise, or is left to the broadcasts of a manager that is already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100239_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout replaces the stub; if inflation yields no view, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep the id it has in its own XML.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the list's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is looked up once, for share texts that have nothing else to say.
        if (listeningCategory == -1) {
            listeningCategory = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing, or a fetch was in
        // progress, at save time.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto play is read only on first creation, so a rotation does not start the track
            // again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Fresh launches auto play unless they came from a notification.
        autoPlayPending = bundle == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved file. The file is
        // accepted up to 86400000 ms (24 hours) old, or with a maximum age of 0 when the info
        // dialog is pending. A non-expandable playlist is built directly from the resource arrays
        // and shown at once.
        if (!Radio100239_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100239_track_types,
                    R.array.Radio100239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio100239/radio_playlist_65";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio100239_track_files,
                        R.array.Radio100239_track_titles,
                        R.array.Radio100239_track_descriptions,
                        R.array.Radio100239_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // With the manager already working, only the flags are recomputed on a fresh start,
            // and refresh progress is shown while it is busy; its broadcast supplies the playlist.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100239_track_types,
                        R.array.Radio100239_track_files);
            }
            if (Radio100239_PlaylistManager.isBusy(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColor to take the color from the toolbar theme.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView, which is kept for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio100239.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio100239.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog cancels the fetch with interruption
                            // and removes the dialog, so a later showDialog(3) builds it afresh.
                            if (Radio100239.this.trackInfoTask != null) {
                                Radio100239.this.trackInfoTask.cancel(true);
                                Radio100239.this.trackInfoTask = null;
                                Radio100239.this.pendingItem = null;
                                Radio100239.this.removeDialog(3);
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
     * The share item is forced into the bar with its icon, or removed entirely. The refresh item
     * is kept only when needRefreshAction is set, and any progress deferred by
     * startRefreshProgress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch. When onSaveInstanceState has run, its bundle already holds
     * pendingItem, so a recreated activity can start the fetch again.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only reports that there is none. Refresh saves the list position, then
     * expands the playlist from resources again. The repeat items need a playlist, and the shuffle
     * items return false so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio100239");
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text from the service is listening_to with the now-playing text,
                    // unless that text is the no_track string, plus the uri for a remote item.
                    // Without a service track, the playlist's current item is used. Empty text
                    // falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, listeningCategory))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on every pause keeps it for restoreListPosition at the next adapter
     * setup.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the track info view from the trackInfo* fields set by fillTrackInfo, a file lookup or
     * restored in onCreate. Each optional section (heading, divider line and text) is shown when
     * its field is non-empty and set to GONE (8) otherwise. Dialog 3 is the progress dialog that
     * starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // Scrolling is posted so it runs after layout, once the text's height is
                        // known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio100239.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // For dialog 3, the fetch depends on the item. Live streams use StreamInfoTask, asset
            // items use AssetInfoTask on an opened asset descriptor, and any other item uses
            // RemoteInfoTask on its uri. With no pending item, the dialog is removed again.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched again. Its info dialog
                    // is shown with StreamInfo.unknown(), which leaves the Shoutcast section
                    // blank.
                    if (isNewStreamUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                Radio100239.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -3 and -1 mean no usable status page, so the url is not asked again.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                pendingItem = item;
                // One listener serves both file tasks.
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // As showTrackInfo, on the main thread already, with the file's tags added.
                        trackInfoTask = null;
                        pendingItem = null;
                        Radio100239.this.removeDialog(3);
                        Radio100239.this.fillTrackInfo(item, StreamInfo.unknown());
                        if (info != null) {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        }
                        Radio100239.this.trackInfoScrollY = 0;
                        Radio100239.this.showingTrackInfo = true;
                        Radio100239.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path is folder plus "/" plus uri: folder
                        // "Radio100239/radio_playlist_65" and uri "a.mp3" give
                        // "Radio100239/radio_playlist_65/a.mp3". A null or empty folder leaves the
                        // uri as it is.
                        String folder = playlist != null ? playlist.folder : "Radio100239/radio_playlist_65";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio100239.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted rather than done inside onPrepareDialog, so it runs after
            // showDialog has returned.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio100239.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the kinds from checkStoragePermission, and an empty grant array counts as
     * denial. A granted kind applies to pendingIndex, and the request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        this.pendingIndex = -1;
    }

    /**
     * For an expandable playlist, a restart refreshes ads and brings the list up to date. An
     * EXPANDED status expands again; a SAVED status reloads the file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100239_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls. Each
     * step is guarded, so an onStart without an onStop in between does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none exists. onStop unregisters it and
        // sets the field to null, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist that is not yet saved, unbinds both
     * services, stops the updater and the blinking, unregisters the receivers and stops refresh
     * progress. Dropping trackTitleView and seekBar makes the next updatePlaybackUi look them up
     * and set the status text again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100239_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The text color always goes to
     * applyControlColor, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives Radio100239_PlaylistManager results. Each new playlist arrives through the static
     * getPendingPlaylist() handoff rather than in the intent. The repeat mode is the stored one and
     * the shuffle mode is taken from getShuffleMode() on every load or expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the delivered playlist, and NOT_LOADED falls back to
         * expanding from resources. ERROR with ERROR_EXPANDING stops the progress, and SAVED is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service gets the new playlist only if it is bound and holds either no
                // playlist or one matching the old playlist; a service busy with another playlist
                // keeps it. This test runs before the activity's playlist is replaced.
                if (Radio100239.this.audioService == null
                        || Radio100239.this.audioService.getPlaylist() != null
                        && !Radio100239.this.audioService.getPlaylist().matches(Radio100239.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio100239.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio100239.this.getShuffleMode();
                Playlist newPlaylist = Radio100239_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    Radio100239.this.playlist = newPlaylist;
                    Radio100239.this.playlist.repeatMode = repeatMode;
                    Radio100239.this.playlist.shuffleMode = shuffleMode;
                    Radio100239.this.syncPlaylistWithService(Radio100239.this.playlist);
                    Radio100239.this.setupPlaylistAdapter();
                    // A loaded playlist is saved again right away.
                    Radio100239.this.savePlaylist();
                    if (updateService) {
                        Radio100239.this.audioService.setPlaylist(Radio100239.this.playlist);
                        Radio100239.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    Radio100239.this.updatePlaybackUi();
                    // As on connect, a paused session on this playlist restarts the blinking time.
                    if (Radio100239.this.audioService != null && Radio100239.this.isPlayingCurrentPlaylist()
                            && Radio100239.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio100239.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio100239.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service rule as for LOADED; an expanded playlist is not saved here.
                if (Radio100239.this.audioService == null
                        || Radio100239.this.audioService.getPlaylist() != null
                        && !Radio100239.this.audioService.getPlaylist().matches(Radio100239.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio100239.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio100239.this.getShuffleMode();
                Playlist newPlaylist = Radio100239_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    Radio100239.this.playlist = newPlaylist;
                    Radio100239.this.playlist.repeatMode = repeatMode;
                    Radio100239.this.playlist.shuffleMode = shuffleMode;
                    Radio100239.this.syncPlaylistWithService(Radio100239.this.playlist);
                    Radio100239.this.setupPlaylistAdapter();
                    if (updateService) {
                        Radio100239.this.audioService.setPlaylist(Radio100239.this.playlist);
                        Radio100239.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Progress stops even when no playlist was delivered.
                Radio100239.this.stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio100239.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; a name that matches no constant makes
                // valueOf throw.
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio100239.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService state into the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio100239.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // For state changes: Preparing shows pause and a zero time, and Stopped resets the
            // time and clears the status unless it is no_track. Playing refreshes from the
            // service, and Paused shows play and blinks the time. The list is redrawn after every
            // state change.
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio100239.this.audioService != null) {
                            Radio100239.this.setStatusText(Radio100239.this.audioService.getNowPlayingText());
                        }
                        Radio100239.this.updatePlayPauseButtons(true);
                        Radio100239.this.stopBlinking();
                        if (Radio100239.this.seekBar != null) {
                            Radio100239.this.seekBar.setProgress(0);
                        }
                        Radio100239.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio100239.this.resetProgress();
                        Radio100239.this.updatePlayPauseButtons(false);
                        Radio100239.this.stopBlinking();
                        if (Radio100239.this.statusText != null
                                && !Radio100239.this.statusText.equals(Radio100239.this.getString(R.string.no_track))) {
                            Radio100239.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Radio100239.this.updatePlaybackUi();
                        Radio100239.this.updatePlayPauseButtons(true);
                        Radio100239.this.stopBlinking();
                        break;
                    case Paused:
                        Radio100239.this.updatePlayPauseButtons(false);
                        Radio100239.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio100239.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts update the seek bar, when present, and the time text.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio100239.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio100239.this.seekBar.setProgress(position);
                    Radio100239.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                Radio100239.this.setCurrentTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the status shows something other than no_track is replaced with
                // empty text. For example, status "Song", service stopped and incoming "Song 2"
                // give "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio100239.this.audioService != null
                            && Radio100239.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio100239.this.statusText != null
                            && !Radio100239.this.statusText.equals(Radio100239.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio100239.this.getString(R.string.no_track);
                }
                Radio100239.this.setStatusText(nowPlaying);
                return;
            }
            // Only ERROR with a message changes the status; TRACK_CHANGED needs nothing here.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio100239.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, off the main thread. It
     * returns whether any entry changed, so onPostExecute can redraw the list. The activity field
     * must be set before execute, and cancellation is checked between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100239 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no entry counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or with storage unavailable,
                                // is cleared. A DOWNLOADED entry without the flag gets it when its
                                // file exists and is reset to NONE otherwise.
                                if (entry.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current item becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry as it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                if (entry.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
