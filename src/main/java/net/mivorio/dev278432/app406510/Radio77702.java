/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService and caching through a bound AudioCacheService, and lets a track be shared,
 * inspected or set as a ringtone. The playlist comes either straight from resource arrays or from
 * the Radio77702_PlaylistManager service, which hands it over through a static slot and answers
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers the three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the audioService and audioCacheService fields are usable only between those calls and after a
 * connection callback. Playback UI is updated only while the service plays a playlist that matches
 * this screen's playlist. Ringtone requests pass through a write-settings check, then a storage
 * permission check, keeping the request code and item index in fields until one of the
 * asynchronous callbacks consumes them.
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
 * The activity is its own click, item-click and context-menu listener; refreshList passes this
 * three times when it first creates the PlaylistAdapter, and onCreate registers it on the play,
 * pause and stop buttons.
 */
public class Radio77702 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    /**
     * Cache file name handed to the cache service's loadFileIfAvailable once the cache binding
     * connects.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "Radio77702_cache.dat";
    /**
     * JSON file the playlist manager loads from, saves to and expands into; every manager request
     * from this screen names this one file.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio77702_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then used as the
     * controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * in the saved state and can be compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Filled by audioConnection and nulled in onDestroy; it stays null until the bind completes,
     * so each user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound follows the connection callbacks; cacheBindRequested holds the bindService result
     * and alone decides whether onStop unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; updateTrackInfoView fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. showTrackInfo or the
     * TrackInfoCallback fill them, and they are saved and restored with the instance state so a
     * recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as track info still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared whenever a result arrives.
     */
    TrackInfoTask activeTask;
    /**
     * Uri of the last live stream whose stream info came back empty; isNewUrl compares against it
     * so the same stream is not queried again and its dialog opens at once with unknown info.
     * Volatile as it is written from posted runnables and read in onPrepareDialog.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist the manager must build; it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification, then consumed
     * once by refreshList or onServiceConnected.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, known only after onCreateOptionsMenu; startRefreshAnimation falls back
     * to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh animation once the menu item exists; saved
     * with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; both dialog buttons clear it and
     * updateTrackInfoView does nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name, resolved in onCreate while still -1; share text falls
     * back to it.
     */
    int defaultTitleIndex = -1;
    /**
     * Ringtone request waiting on a permission or settings callback, as a request code 1 to 3 and
     * a playlist index; -1 in both means nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and reused.
     */
    private Toast toast = null;
    /**
     * Icon and text colours; applyThemeColor replaces both before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bind already
     * issued; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context menu gates: ringtone, notification and alarm entries are off, share is on, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility the next blink tick applies to the time view; each tick flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * A Handler made with no arguments uses the looper of the thread that builds the activity, so
     * runnables posted from task callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation noted in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start from the launch intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Adopts the bound service, brings the UI up to date, merges playlists and fires any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio77702.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio77702.this.serviceBound = true;
            // The UI is refreshed before the playlist merge, so it reflects whatever the service
            // was already playing.
            Radio77702.this.updatePlaybackUi();
            // A paused service playing this playlist gets the blinking time display at once,
            // matching the Paused broadcast case.
            if (null != Radio77702.this.audioService && Radio77702.this.isPlayingThisPlaylist()
                    && Radio77702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio77702.this.startBlinking();
            }

            // When the service holds a matching non-empty playlist, the screen adopts the
            // service's object so both share one current index and state; when the service has
            // none or an empty one, this screen's playlist is pushed. A non-matching non-empty
            // service playlist is left alone.
            if (null != Radio77702.this.playlist && null != Radio77702.this.audioService) {
                Playlist servicePlaylist = Radio77702.this.audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (Radio77702.this.playlist.matches(servicePlaylist)) {
                        Radio77702.this.playlist = servicePlaylist;
                        Radio77702.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio77702.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio77702.this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio77702.this.audioService.setPlaylist(Radio77702.this.playlist);
                    Radio77702.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio77702.this.audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. Example: the service is playing another station, so mayPlay is false
                // and the request is dropped rather than interrupting it.
                boolean mayPlay = Radio77702.this.audioService.isStopped() || (Radio77702.this.audioService.isPaused()
                        && !Radio77702.this.playlist.matches(Radio77702.this.audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayFirst; both are cleared whether or
                // not play started, so each fires at most once.
                if (Radio77702.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Radio77702.this.playTrack(Radio77702.this.autoPlayTrack);
                    }
                    Radio77702.this.autoPlayTrack = -1;
                    Radio77702.this.autoPlayFirst = false;
                } else if (Radio77702.this.autoPlayFirst) {
                    if (mayPlay) {
                        Radio77702.this.playTrack(0);
                    }
                    Radio77702.this.autoPlayFirst = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept so later null checks still pass; only the bound flag changes.
            Radio77702.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service first switches to "audio_cache.dat" and then loads this screen's
            // own cache file if present; the two calls run in that order.
            Radio77702.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio77702.this.cacheBound = true;
            Radio77702.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio77702.this.audioCacheService.loadFileIfAvailable(AUDIO_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77702.this.cacheBound = false;
            // A pending cache session cannot survive the lost connection.
            Radio77702.this.pendingTask = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; startBlinking runs it while
     * paused and stopBlinking leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (null != Radio77702.this.timeCurrentView) {
                Radio77702.this.timeCurrentView.setVisibility(Radio77702.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio77702.this.timeBlinkOn = !Radio77702.this.timeBlinkOn;
            }
        }
    });
    /**
     * Shows the service position on the seek bar and time view once a second. It reposts itself
     * only while the service is playing, so pause or stop ends the chain on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != Radio77702.this.audioService) {
                if (null != Radio77702.this.seekBar) {
                    int position = Radio77702.this.audioService.getPosition();
                    // -1 means the service has no position, shown as "0:00".
                    if (position != -1) {
                        Radio77702.this.seekBar.setProgress(position);
                        Radio77702.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77702.this.seekBar.setProgress(position);
                        Radio77702.this.setTimeText("0:00");
                    }

                    if (Radio77702.this.audioService.isPlaying()) {
                        Radio77702.this.seekBar.postDelayed(Radio77702.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio77702.this.audioService.getPosition();
                    if (position != -1) {
                        Radio77702.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77702.this.setTimeText("0:00");
                    }

                    if (Radio77702.this.audioService.isPlaying()) {
                        Radio77702.this.timeCurrentView.postDelayed(Radio77702.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share line for one item: title, then the non-empty artist, album and year in
     * brackets, joined by commas. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)", which is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String artist = item.artist;
                if (null != artist && artist.length() > 0) {
                    hasArtist = true;
                }

                String album = item.album;
                if (null != album && album.length() > 0) {
                    hasAlbum = true;
                }

                String year = item.year;
                if (null != year && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Items with a URL get it appended after a single space. An item with no title
                // falls back to its URI alone. With neither, the result is an empty string.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text stays "" rather than being formatted, so callers can test the length and fall
        // back to the app name.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so it can resume after an asynchronous permission or settings callback.
     * pendingItemIndex holds the playlist index of the item. Both fields return to -1 whenever
     * the flow ends, whether granted, denied or cancelled.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED means storage write access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, a dialog explains first; its positive button
            // issues the real request with the stored code, and the answer lands in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button, and any other result but the positive button, drops
                        // the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio77702.this.pendingRequestCode = -1;
                                Radio77702.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77702.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77702.this.pendingRequestCode);
                                break;
                            default:
                                Radio77702.this.pendingRequestCode = -1;
                                Radio77702.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77702.this.pendingRequestCode = -1;
                        Radio77702.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set here because onRequestPermissionsResult needs the
                // item index and clears both afterwards.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With storage access held the request runs at once: code 1 is a ringtone, 2 a
            // notification sound and 3 an alarm. Any other code sets nothing, and the pending
            // fields are cleared either way.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter leads the receiver to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.action.LOAD", null, this, Radio77702_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, so each caller switches on the button id; cancelling
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Opens the track info dialog for an item with optional stream data. The fields are cleared at
     * once, so a state save taken before the posted runnable runs does not restart the fetch. The
     * dialog work is posted to the handler, so callers on any thread may use it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.activeTask = null;
        this.pendingItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // replaces it.
                    Radio77702.this.removeDialog(3);
                    String shoutcastText = "";
                    // StreamInfo.unknown() is compared by identity and stands for no data. With
                    // real data the song title goes under the item title after two line breaks,
                    // and the status, listener counts and bitrate form the Shoutcast section.
                    if (null != streamInfo && streamInfo != StreamInfo.unknown()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio77702.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
                        shoutcastText = Radio77702.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio77702.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + Radio77702.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + Radio77702.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + Radio77702.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio77702.this.trackInfoTitle = item.title;
                    }

                    Radio77702.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come only from file tags, so a stream leaves those
                    // sections hidden.
                    Radio77702.this.trackInfoArtist = "";
                    Radio77702.this.trackInfoAlbum = "";
                    Radio77702.this.trackInfoYear = "";
                    Radio77702.this.trackInfoDescription = item.description;
                    Radio77702.this.trackInfoScrollY = 0;
                    Radio77702.this.showingTrackInfo = true;
                    Radio77702.this.showDialog(2);
                    // A live stream that yielded no data is remembered, so asking again for it
                    // skips the network and opens the dialog immediately with unknown data.
                    if (item.type.isLiveStream() && (null == streamInfo || streamInfo == StreamInfo.unknown())
                            && Radio77702.this.isNewUrl(item.uri)) {
                        Radio77702.this.lastBad7Html = item.uri;
                    }
                }
            });
        }

    }

    /** Ends a finished fetch, as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfoState() {
        this.activeTask = null;
        this.pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void setTrackInfoFlags() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, then
     * stores its name as PLAYLIST_MODE, which getPlaylistMode reads before anything else. commit
     * writes synchronously, and a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (null != this.playlist) {
            this.playlist.shuffleMode = mode;
        }

        if (null != this.audioService) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, local playlist, then the
     * REPEAT_MODE preference read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != this.audioService) {
            this.audioService.setRepeatMode(mode);
        }

        if (null != this.playlist) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows exactly one of play and pause. A playing service counts only when it plays this
     * screen's playlist, so playback of another station shows the play button here. Views are
     * looked up lazily because onStop does not clear these two.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (null != this.playButton) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null url is never new, so a stream without a uri never starts a stream fetch and goes
     * straight to the unknown-info dialog.
     */
    private boolean isNewUrl(String url) {
        return null != url && !url.equals(this.lastBad7Html);
    }

    /**
     * Needs a bound cache service to map the cache file name to a path; without it, or with an
     * empty name, the file counts as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return null != this.audioCacheService && null != fileName && fileName.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * One Toast instance is reused, so a quick series of messages replaces the visible text
     * instead of queueing.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. If the service's
     * playlist matches neither the current nor the new one, the service is left untouched. If it
     * matches only the new one, its current item's index is carried over, searched by item and
     * then by uri when the service index does not point at that item. Example: the service is on
     * item 3 and the item is the same, so the new playlist's index becomes 3.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != this.audioService && null != newPlaylist) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (null != currentItem) {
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

                // The service's playback state is copied so the new playlist reports the same
                // playing or paused state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // When the service had no playlist the new one is still pushed, just without the index
            // and state carry-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Colours the controls. -1 means derive the colour from the toolbar theme's text colour; when
     * the theme attribute is missing the old primaryColor stays. tintColor becomes the theme
     * accent over that colour, but the play, pause and stop icons and the title and time texts all
     * use primaryColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.tintColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (null != stopView) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony present for ringtones (type 1). Each failure ends with a long toast
     * and starts no service.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != this.playlist) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // A live stream has no file to copy, so it is refused with a toast naming
                        // the ringtone type.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // pass this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and assignment in the background from
                        // the item, the playlist folder and the type; it reports back through the
                        // RINGTONE_SET and ERROR broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the time view up lazily, because onStop leaves it set while the seek bar and title
     * view are nulled.
     */
    private void setTimeText(String text) {
        if (null == this.timeCurrentView) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (null != this.timeCurrentView) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * The text is stored first so the saved state and the receivers see it even when the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (null != this.trackTitleView) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Shows a dialog before sending the user to the system write-settings screen. Its positive
     * button opens that screen for this package with request code 50, which onActivityResult
     * resumes; cancel or negative drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio77702.this.pendingRequestCode = -1;
                        Radio77702.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio77702.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio77702.this.pendingRequestCode = -1;
                        Radio77702.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77702.this.pendingRequestCode = -1;
                Radio77702.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Starts the track at index through the service. The play action goes through startService, so
     * playback is not tied to the binding, and a bind is added when none exists yet. Nothing
     * starts when the adapter has no item at index or the service is not connected.
     */
    private void playTrack(int index) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate before any path can reach here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(index);
        }

        if (null != item && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view lets updatePlaybackUi, which sets the title only while this
            // is null, show the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time while this bind is
                // pending.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and the
     * callers pass only those three.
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it. Only the
     * descriptor (folder, source, modes, id) is built here and placed in the manager's static slot
     * before the start, since the intent carries just the array ids. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77702_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77702/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio77702_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77702_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77702_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77702_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77702_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, then restores the saved scroll position. Pending auto-play is handled here only when
     * the service is already connected; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (null == this.recyclerView) {
            return;
        }

        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if (null != this.playlist && null != this.audioService) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Same rule as mayPlay in onServiceConnected: play only when stopped, or paused on
                // another playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                // autoPlayTrack is consumed even when nothing played, and then falls through to
                // clear autoPlayFirst as well.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }

    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll state lives
     * in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then the local playlist, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        String savedMode = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (null != savedMode) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (null == mode) {
            if (null != this.playlist) {
                mode = this.playlist.shuffleMode;
            } else if (null != this.audioService) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Only the stored preference counts, with OFF when none is stored; the playlist's own repeat
     * mode is not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        String savedMode = null != prefs ? prefs.getString("REPEAT_MODE", null) : null;
        return null != savedMode ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the position saveListState stored as "listIndex", or 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int position = prefs.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, plus the playlist's
     * playback state and current index. onPause calls it, and so does the refresh action before
     * the list is rebuilt.
     */
    private void saveListState() {
        if (null != this.layoutManager) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Restores visibility after stopping, so a tick that hid the view does not leave it hidden.
     */
    private void stopBlinking() {
        if (null != this.blinkTimer && null != this.timeCurrentView) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for nearly all playback UI; a service busy with another playlist counts as not
     * playing this one.
     */
    private boolean isPlayingThisPlaylist() {
        return null != this.audioService && null != this.playlist && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so the check is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar lazily, since onStop nulls it.
     */
    private void resetProgress() {
        if (null == this.seekBar) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (null != this.seekBar) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a progress indicator; before the menu exists the flag
     * asks onCreateOptionsMenu to do it.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;
        if (null != this.refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (null != this.refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (null != this.blinkTimer) {
            this.blinkTimer.start();
        }
    }

    /**
     * Syncs title, time and buttons with the service, and only while it plays this playlist. The
     * progress chain is removed before it is reposted, so repeated calls never leave two updaters
     * running.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The playlist goes through the manager's static slot before the save request, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.action.SAVE", null, this, Radio77702_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio77702_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77702");
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the
     * playlist index, which onContextItemSelected decodes. Group 6 is track info and groups 1 to 4
     * are ringtone, notification, alarm and share, each gated by its enable flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (null != this.playlist && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device without telephony gets no ringtone entry.
            if (this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77702_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes "material" to the shared parentChecker.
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
     * Request code 50 returns from the write-settings screen. When settings are now writable the
     * stored request resumes through setRingtoneWithPermission, which may still ask for storage
     * access; when they are not, the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play pushes this playlist to the service and plays its current
     * index. Prev and next go to the service only when it plays this playlist; otherwise they just
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != this.audioService) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", null != this.playlist ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77702");
                }
            } else if (id == R.id.pause) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (null != this.playlist) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (null != this.playlist) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getPlaylistMode, so it flips what the
                // preference says rather than the playlist field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
                // mode or OFF when it has none.
                Playlist.RepeatMode repeatMode = null != this.playlist && null != this.playlist.repeatMode ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches context menu actions by group id, with the item id as the playlist index; an item
     * id of -1 goes to the superclass. Groups 1 to 3 check write settings before storage
     * permission, and groups 5, 7 to 10 and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (-1 != itemId) {
            int groupId = menuItem.getGroupId();
            AudioItem audioItem;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (null != this.playlist) {
                            audioItem = this.playlist.getItem(itemId);
                            if (null != audioItem) {
                                String text = this.buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns "" for an item without title or uri,
                                // so the app name is shared instead.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultTitleIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(menuItem);
                case 6:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the fetch.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        // Download-and-play only applies to downloadable files that are not live
                        // streams.
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PendingIntent that, once the download ends, starts
                            // AudioService playing this index. It carries the playlist id, the
                            // manager's action prefix, the title when non-empty, and a second
                            // PendingIntent that reloads the playlist file. Each PendingIntent
                            // takes its own request code from RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (null != currentPlaylist) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77702_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio77702_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means no download is queued and a toast reports
                            // that the audio service cannot start.
                            if (null != autoplayIntent) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes through a DOWNLOAD intent with autoplay on.
                                if (null != this.audioCacheService) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio77702");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same direct-or-intent split as download-and-play, but without
                            // autoplay.
                            if (null != this.audioCacheService) {
                                this.audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (null != this.playlist && null != this.audioCacheService) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77702");
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing.
                    if (null != this.audioService && null != this.playlist && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (null != this.audioService && null != this.playlist && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the stored progress for the row to 0, stopping playback first when
                    // the row is the one playing; rows are redrawn only when something changed.
                    if (null != this.audioService && null != this.playlist) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (null != this.audioCacheService) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (null != this.audioCacheService) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            if (null != this.audioCacheService) {
                                // Deleting also has an intent fallback when the cache service is
                                // not bound.
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and list, restores saved state, reads the launch extras, then obtains
     * the playlist. An expandable list is loaded through the manager unless a manager request is
     * already running; a fixed list is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77702_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden so it takes no room.
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }

        if (null == this.stopButton) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (null != this.stopButton) {
            this.stopButton.setOnClickListener(this);
        }

        // recyclerView and layoutManager are set here and used without null checks in several
        // methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleIndex == -1) {
            this.defaultTitleIndex = AppUtils.getAppNameResId(this);
        }

        // restoringTrackInfo is true when the info dialog was showing or a fetch was still
        // pending; it picks the maximum age passed to loadPlaylist.
        boolean restoringTrackInfo;
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.pendingItem) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (null != intent) {
            if (null == savedInstanceState) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch gives true; rotation, or a launch with fromNotification set,
        // gives false so nothing auto-plays.
        this.autoPlayFirst = null == savedInstanceState && !fromNotification;
        // When the manager is already busy, no second request is sent; its broadcast will deliver
        // the playlist, and only the flags and the refresh animation are restored here.
        if (!Radio77702_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77702_track_types, R.array.Radio77702_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist needs no manager: the expander adds the tracks from the four
                // arrays and the playlist is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77702/radio_playlist_5";
                expander = expander.addTracks(this, R.array.Radio77702_track_files, R.array.Radio77702_track_titles, R.array.Radio77702_track_descriptions, R.array.Radio77702_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77702_track_types, R.array.Radio77702_track_files);
            }

            if (Radio77702_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (null != display) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown while
     * info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissal by button or cancel both end showingTrackInfo, so the dialog
                        // is not re-shown after recreation.
                        Radio77702.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio77702.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops and forgets the fetch and removes the dialog, so it is
                        // built fresh for the next item.
                        if (null != Radio77702.this.activeTask) {
                            Radio77702.this.activeTask.cancel(true);
                            Radio77702.this.activeTask = null;
                            Radio77702.this.pendingItem = null;
                            Radio77702.this.removeDialog(3);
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
     * Share is forced to an always-visible action when shareVisible is set; refresh stays only for
     * expandable playlists and resumes a deferred animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished fetch so its result does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (null != this.activeTask) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle cases set the mode but still report unhandled, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77702");
                break;
            case R.id.repeat_mode_all:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text wins, unless it is the no_track string; remote
                // items get their uri appended. Without a current service track, the playlist's
                // current item is used.
                if (null != this.audioService && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultTitleIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * dialog 2. Each optional section is shown only when its text is non-empty, and its heading and
     * divider line are hidden with it.
     */
    void updateTrackInfoView() {
            // Does nothing unless the dialog is marked showing and its view exists; each section
            // below follows the same show-or-hide rule.
            if (this.showingTrackInfo && null != this.trackInfoView) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText(null != this.trackInfoTitle && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the saved scroll offset applies after the new text
                                    // has been laid out.
                                    scrollView.scrollTo(0, Radio77702.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Dialog 2 is filled from the fields. Dialog 3 starts the fetch for pendingItem: a new live
     * stream uses StreamInfoTask, a stream already known to have no data opens the info dialog at
     * once, an asset file goes through AssetInfoTask, and anything else through RemoteInfoTask on
     * its uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.updateTrackInfoView();
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                Radio77702.this.showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.activeTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.unknown());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null trackInfo (tags not readable) leaves the title to the item's.
                        final String title = null != trackInfo ? trackInfo.title : null;
                        final String artist = null != trackInfo ? trackInfo.artist : null;
                        final String album = null != trackInfo ? trackInfo.album : null;
                        final String year = null != trackInfo ? trackInfo.year : null;
                        if (null != Radio77702.this.handler) {
                            Radio77702.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Clears the fetch first so a state save from here on does not
                                    // restart it, then closes the progress dialog before showing
                                    // dialog 2.
                                    Radio77702.this.activeTask = null;
                                    Radio77702.this.pendingItem = null;
                                    Radio77702.this.removeDialog(3);
                                    Radio77702.this.trackInfoTitle = null != title && title.length() > 0 ? title : item.title;
                                    Radio77702.this.trackInfoArtist = artist;
                                    Radio77702.this.trackInfoAlbum = album;
                                    Radio77702.this.trackInfoYear = year;
                                    Radio77702.this.trackInfoShoutcast = "";
                                    Radio77702.this.trackInfoDescription = item.description;
                                    Radio77702.this.trackInfoScrollY = 0;
                                    Radio77702.this.showingTrackInfo = true;
                                    Radio77702.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.activeTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = null != this.playlist ? this.playlist.folder : "Radio77702/radio_playlist_5";
                        // Example: folder "Radio77702/radio_playlist_5" and uri "a.mp3" give
                        // "Radio77702/radio_playlist_5/a.mp3"; an empty folder leaves the bare
                        // file name.
                        String path = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(this.getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.activeTask = null;
                        this.pendingItem = null;
                        if (null != this.handler) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio77702.this.showTrackInfo(item, StreamInfo.unknown());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.activeTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed;
            // posting lets the current show call finish first.
            if (null != this.handler) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio77702.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to types 1, 2 and 4, and nothing happens unless the first result
        // is granted. The pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides on restart: EXPANDED re-expands
     * and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's live scroll offset is read before saving, so the restored dialog reopens
     * at the same place; the other fields are stored as they are.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != this.pendingItem) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind exists or is pending, binds the
     * cache service once, and registers the three receivers that onStop removes. It ends by
     * bringing the playback UI up to date.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // Storing the bindService result means a bind that failed is never unbound later.
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77702.this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == this.audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (null == this.setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (null == this.playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * blink and the progress chain, unbinds both services and unregisters all receivers. The title
     * view and seek bar are nulled so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio77702_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (null != this.blinkTimer) {
            this.blinkTimer.stop();
        }
        if (null != this.timeCurrentView) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // A pending bind is unbound too, since bindService was already called with this
        // connection.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (null != this.setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (null != this.playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none, so the controls keep their background; the text colour always
     * goes to applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces this screen's,
     * a missing saved file triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service is bound and
                // has no playlist or one matching the old one. Example: the service is playing
                // another station, so it is false and the service keeps its own playlist.
                boolean updateService = !(null == Radio77702.this.audioService
                        || Radio77702.this.audioService.getPlaylist() != null && !Radio77702.this.audioService.getPlaylist().matches(Radio77702.this.playlist));
                // A loaded or expanded playlist gets the stored repeat mode and the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Radio77702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio77702.this.getPlaylistMode();
                // The manager leaves its result in a static slot; a null result changes nothing.
                Playlist loaded = Radio77702_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    Radio77702.this.playlist = loaded;
                    Radio77702.this.playlist.repeatMode = repeatMode;
                    Radio77702.this.playlist.shuffleMode = shuffleMode;
                    Radio77702.this.syncServicePlaylist(Radio77702.this.playlist);
                    Radio77702.this.refreshList();
                    // The loaded playlist is saved right away, with the modes just applied to it.
                    Radio77702.this.savePlaylist();
                    if (updateService) {
                        Radio77702.this.audioService.setPlaylist(Radio77702.this.playlist);
                        Radio77702.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    Radio77702.this.updatePlaybackUi();
                    if (null != Radio77702.this.audioService && Radio77702.this.isPlayingThisPlaylist()
                            && Radio77702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio77702.this.startBlinking();
                    }
                }
                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77702.this.expandPlaylist();
                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(null == Radio77702.this.audioService
                        || Radio77702.this.audioService.getPlaylist() != null && !Radio77702.this.audioService.getPlaylist().matches(Radio77702.this.playlist));
                Playlist.RepeatMode repeatMode = Radio77702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio77702.this.getPlaylistMode();
                // Unlike the loaded case, the expanded playlist is not saved again here, since the
                // expand request already asked the manager to save it.
                Playlist expanded = Radio77702_PlaylistManager.getCurrentPlaylist();
                if (null != expanded) {
                    Radio77702.this.playlist = expanded;
                    Radio77702.this.playlist.repeatMode = repeatMode;
                    Radio77702.this.playlist.shuffleMode = shuffleMode;
                    Radio77702.this.syncServicePlaylist(Radio77702.this.playlist);
                    Radio77702.this.refreshList();
                    if (updateService) {
                        Radio77702.this.audioService.setPlaylist(Radio77702.this.playlist);
                        Radio77702.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // The animation stops even when no playlist came back.
                Radio77702.this.stopRefreshAnimation();
                return;
            }

            if (!"net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio77702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect here.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio77702.this.stopRefreshAnimation();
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
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio77702.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed time before any
                    // position arrives.
                    case Preparing:
                        if (null != Radio77702.this.audioService) {
                            Radio77702.this.setTrackTitle(Radio77702.this.audioService.getNowPlayingText());
                        }

                        Radio77702.this.updatePlayPauseButtons(true);
                        Radio77702.this.stopBlinking();
                        if (null != Radio77702.this.seekBar) {
                            Radio77702.this.seekBar.setProgress(0);
                        }

                        Radio77702.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio77702.this.resetProgress();
                        Radio77702.this.updatePlayPauseButtons(false);
                        Radio77702.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (null != Radio77702.this.statusText && !Radio77702.this.statusText.equals(Radio77702.this.getString(R.string.no_track))) {
                            Radio77702.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio77702.this.updatePlaybackUi();
                        Radio77702.this.updatePlayPauseButtons(true);
                        Radio77702.this.stopBlinking();
                        break;
                    case Paused:
                        Radio77702.this.updatePlayPauseButtons(false);
                        Radio77702.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so their per-item state indicators follow.
                RecyclerView.Adapter adapter = Radio77702.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The broadcast position is shown directly; with no seek bar only the time text
            // changes.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != Radio77702.this.seekBar) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio77702.this.seekBar.setProgress(position);
                    Radio77702.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                Radio77702.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while the service is stopped is
                // blanked unless no_track is already shown, so a stale title does not come back
                // after stop.
                if (null != text && text.length() != 0) {
                    if (null != Radio77702.this.audioService && Radio77702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && null != Radio77702.this.statusText
                            && !Radio77702.this.statusText.equals(Radio77702.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio77702.this.getString(R.string.no_track);
                }

                Radio77702.this.setTrackTitle(text);
                return;
            }

            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    Radio77702.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and the service's playback, returning whether anything changed; onPostExecute then redraws
     * the list. The activity field must be set before execute, and the loops check isCancelled for
     * each item so onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (null != currentPlaylist && null != this.activity.audioCacheService) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (null != this.activity.audioService) {
                    boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and the current-item branches further down also require
                    // playingThis.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is gone, or whose storage
                                    // is unavailable, loses its cached flag.
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only downloadable non-stream items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service state; when the service neither plays nor is
                            // paused, the item is skipped unchanged.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no queued downloads start and no
                    // play states change.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != this.activity.playlist) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a finished pass that changed something and while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && null != this.activity.recyclerView) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
