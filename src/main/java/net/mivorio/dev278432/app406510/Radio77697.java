/*
 * Shows a list of audio tracks and streams, drives playback through a bound AudioService, and
 * tracks per-track cache state through a bound AudioCacheService. The list is either built at once
 * from resource arrays or loaded and expanded by Radio77697_PlaylistManager, whose local
 * broadcasts return the finished list to PlaylistManagerReceiver. That list is then merged with
 * whatever the service is already playing and shown in a PlaylistAdapter. Buttons, list clicks and
 * context-menu groups become intents or calls to the two services, and AudioServiceReceiver turns
 * service broadcasts into title, time, seek bar and play/pause updates. Services are bound and
 * receivers registered in onStart and released in onStop. Auto-play waits until both the service
 * connection and the playlist exist, and track info lookups run in background tasks behind
 * progress dialog 3 and end in info dialog 2.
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
import android.content.res.Resources;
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
 * Acts as the click listener for its own transport buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshList, so all list interaction comes back
 * into this class.
 */
public class Radio77697 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();
    int appColor = -1;
    /**
     * The list this screen shows. It is replaced when the manager delivers a loaded or expanded
     * list, and it is swapped for the service's own instance when the two match on connect.
     */
    private Playlist playlist;
    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * pendingItemId holds the list position to go with it, and each outcome path sets both back to
     * -1.
     */
    private int pendingSoundType = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Most methods check it for null because
     * binding completes asynchronously and may not have happened yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * audioBound becomes true once connected. bindRequested is set before bindService so onStart
     * does not bind twice while a connection is pending, and onStop unbinds when either flag is
     * set.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean showRingtone = false;
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    /**
     * Visibility the blinker applies on its next run; it is flipped after each run, so the time
     * text alternates between shown and hidden.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread, which is where the
     * dialogs and views below are touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * used by whichever of onServiceConnected and refreshList first sees both the service and the
     * playlist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private AudioCacheService cacheService;
    /**
     * cacheBound tracks the live connection. cacheBindRequested records that bindService for the
     * cache service succeeded and must be undone in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each run toggles the time text between visible and invisible. startBlinking runs it while
     * this playlist is paused in the service, and stopBlinking always leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });
    /**
     * Connection to AudioService. On connect it syncs the UI with the service's state, shares or
     * adopts a playlist, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the later null checks on
            // audioService allow for get() yielding nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // Fills title, time and buttons from whatever the service was already doing before
            // this screen bound to it.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // There are three cases. When the service has no list, it takes this one with
            // auto-play off. When it holds a matching list, the activity adopts the service's
            // instance, including its current index and state, and hands it to the adapter.
            // Otherwise the service keeps its own list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The service counts as idle when it is stopped, or when it is paused on a
                // different list. A pause on this same list is left alone, so reconnecting never
                // restarts a paused track.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit autoPlayTrack takes precedence over autoPlayOnStart, which plays
                // from index 0. Both flags are cleared even when the service was busy, so a later
                // connection or list refresh does not try again.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the cache service for the context-menu download, cancel and delete actions
            // and for CacheSyncTask.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // First points the cache service at the shared audio_cache.dat file, then asks it to
            // load this screen's own cache file if that exists.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio77697_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the cache session on disconnect keeps it from outliving the connection it
            // belongs to.
            cacheSession = null;
        }
    };
    // UI boilerplate
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListPosition to remember and restore the scroll position
     * between visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is kept only when needRefreshAction is set and stays null until the
     * options menu has been built.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAnimation runs before the menu exists, so that onCreateOptionsMenu can
     * start the animation later. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only for lists that the
     * playlist manager loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * Updates the seek bar and time once, then reposts itself one second later for as long as the
     * service reports playing, forming the progress loop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // 1 second = 1000 milliseconds
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the loop continues
                    // through timeText, which is the view onStop removes callbacks from.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * State of track info dialog 2: whether it is showing, the texts prepareTrackInfoDialog fills
     * in, and the scroll offset. All of these are saved in onSaveInstanceState and read back in
     * onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up behind progress dialog 3. A non-null value means a lookup
     * is pending; it is saved under GettingTrackInfo and makes onCreate treat the info as pending.
     */
    AudioItem selectedItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value passed to onError for a stream without a usable status page. isNewHtml compares item
     * uris against it to skip repeat lookups. Because it is volatile, a write from that callback
     * is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that Radio77697_PlaylistManager must load or
     * expand. It decides whether the playlist is saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that did not come from the notification. It asks for
     * playback from index 0 once the service and the list are both ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * View inflated for dialog 2 in onCreateDialog. prepareTrackInfoDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds "title (album, artist, year)" and skips empty parts. For example, title "Morning"
     * with artist "Jazz" and year "1999" gives "Morning (Jazz, 1999)". Items with status text get
     * their URL appended after a space. An item with no title falls back to its URL. Non-empty
     * text passes through the listening_to format; empty text gives "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is present.
                // The if-chains join the present values with ", " in album, artist, year order, so
                // title "T" with album "A" and year "Y" but no artist gives "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String musicText = title + " (";
                    if (hasAlbum) {
                        musicText += album;
                        if (hasArtist) {
                            musicText += ", " + artist;
                        }
                        if (hasYear) {
                            musicText += ", " + year;
                        }
                    } else if (hasArtist) {
                        musicText += artist;
                        if (hasYear) {
                            musicText += ", " + year;
                        }
                    } else if (hasYear) {
                        musicText += year;
                    }
                    musicText += ")";
                    title = musicText;
                }
                // Items for which isRemote() is true get their uri appended after a space, so "T
                // (A, Y)" with uri u becomes "T (A, Y) u".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Empty text returns "" instead of a formatted listening_to string, which lets the share
        // actions detect it and substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Carries out a ringtone, notification or alarm request once storage write permission is held.
     * Otherwise it records the request and asks for permission, and onRequestPermissionsResult or
     * the dialog buttons finish or drop it. The permission request code is the sound type itself
     * (1 to 3), which is how onRequestPermissionsResult maps the answer back to a RingtoneManager
     * type.
     */
    private void applySoundType(int type, int itemId) {
        pendingSoundType = type;
        pendingItemId = itemId;
        int permission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, the explanation dialog comes first. OK
            // then requests permission using pendingSoundType as the request code, while Cancel or
            // dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77697.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returning here leaves pendingSoundType and pendingItemId set so the permission
            // answer can find them.
            return;
        }
        // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type does nothing
        // beyond clearing the pending values.
        switch (type) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAgeMillis travels as the MAX_AGE extra; callers pass 86400000 (24 hours) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.action.LOAD", null, this,
                Radio77697_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77697_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio77697.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Clears the pending lookup: as showStreamInfo does first. */
    void clearTrackInfo() {
        trackInfoTask = null;
        selectedItem = null;
    }

    /** New trackInfo fields are shown from the top, as showStreamInfo does after setting them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns a stream lookup result into the trackInfo fields and swaps progress dialog 3 for info
     * dialog 2. It is called from the StreamInfoTask listener, or directly with
     * StreamInfo.unknown() for a uri that matches lastBadHtml.
     */
    void showStreamInfo(final AudioItem audioItem, final StreamInfo info) {
        // The pending lookup is cleared at once rather than in the posted runnable, so state saved
        // in between no longer records a lookup in flight.
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null info, or the very instance returned by unknown() (compared by
                    // reference), gives just the item title and no stream section.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line. For
                        // example, item "Station" with song "Tune" gives "Station", an empty line,
                        // then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + info.getSongTitle()
                                : audioItem.title;
                        String sep = newLine;
                        // The stream section has one line each for: online or offline (status != 0
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        String shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Stream results have no artist, album or year, so blanking them makes
                    // prepareTrackInfoDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which calls prepareTrackInfoDialog to
                    // copy these fields into the view.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // UI updates

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. The result code is not consulted; the permission is checked again
        // instead. When it is granted, the stored request is replayed through applySoundType,
        // which may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemId != -1) {
                    applySoundType(pendingSoundType, pendingItemId);
                }
            } else {
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service first, so pressing it takes the
                        // service over from any other list. It starts at the list's current index,
                        // or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent play = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        play.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio77697");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, the service moves to the previous track.
                    // Otherwise only the local current index moves, and the list is redrawn so the
                    // highlight follows.
                    if (isPlayingThisPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Mirrors prev: next goes to the service when it plays this list, and
                    // otherwise advances the local index in MANUAL mode.
                    if (isPlayingThisPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // getPlaylistMode reads the saved preference first, so the toggle flips the
                    // last stored mode. Any mode other than SEQUENTIAL turns shuffle off.
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
                    // repeat mode counts as OFF, so the first press then turns on single-track
                    // repeat.
                    Playlist.RepeatMode playlistRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (playlistRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (groupId) {
            // Sound groups act only when that option is enabled. Without write-settings
            // permission, the request goes through the system settings screen first and resumes in
            // onActivityResult.
            case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        applySoundType(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        applySoundType(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        applySoundType(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the item's now-playing text as plain text. An item that yields no text is
                // shared as "listening to" the app name, derived from appColor as filled in
                // onCreate.
                if (showShare) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads selectedItem to start the lookup.
                        selectedItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play. Only downloadable, non-live items qualify. A PendingIntent for
            // AudioService's PLAY action is handed to the cache service to fire after the
            // download. It carries this position, the playlist id, the manager prefix, an optional
            // title and a nested PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77697_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77697_PlaylistManager.createLoadIntent(this,
                                "Radio77697_playlist.json");
                        play.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the call directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true, which also
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77697");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: like group 11 but without the play intent, using downloadDefault when
            // the cache service is bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; unlike the download groups, there is no
            // intent to fall back on.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the track at this position, exactly as a list click
            // does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77697");
                break;
            case 16:
                // Pause acts only when the service plays this list and the position is its current
                // track, so pausing another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case 17:
                // Stop uses the same guard as pause: this list must be in the service and the
                // position must be its current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            // Resets a track's saved progress to 0, stopping playback first when it is the
            // service's current track of this list. For any other track, nothing changes unless
            // the cache service is bound. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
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
            case 19:
                // Deletes the item's cached file, either directly through the bound cache service
                // or with a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77697_activity_title);
        // The controls stub is replaced by the radio_controls layout, and the stub is hidden when
        // inflation yields no view.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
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
        // Setup audio list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppUtils.getAppNameResId(this);
        }
        // Restore instance state
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (selectedItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again right away, before the service connects and updates
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start. After recreation it stays -1, so
            // rotation does not replay a track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only auto play on first run, not from the notification, and not from screen rotation.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, there are two paths. An expandable list is
        // requested from the manager with a one-day max age, or 0 while track info is showing or
        // pending. Any other list is built here from the four resource arrays and shown at once.
        if (!Radio77697_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77697_track_types,
                    R.array.Radio77697_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77697/radio_playlist_27";
                expander = expander.addTracks(this,
                        R.array.Radio77697_track_files,
                        R.array.Radio77697_track_titles,
                        R.array.Radio77697_track_descriptions,
                        R.array.Radio77697_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, this screen waits for its broadcast. A fresh
            // start still works out expandability, and a running expansion gets the refresh
            // animation, which is deferred if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77697_track_types,
                        R.array.Radio77697_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77697_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream, the same stream the service is told
        // to use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 uses the theme's toolbar text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach it later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears showingTrackInfo, so saved state and
                                // prepareTrackInfoDialog then treat it as closed.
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
            }
            case 3: {
                // The lookup itself is started in onPrepareDialog, not here, because that method
                // runs each time dialog 3 is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running task with interruption, forgets
                        // the selection and removes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown in the action bar with its own icon. When sharing is off,
        // it is removed from the menu.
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
        // The refresh item is kept only for manager-driven lists. A refresh animation requested
        // earlier, while refreshItem was still null, starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position, then asks the manager to rebuild the list from the
            // resource arrays. PLAYLIST_EXPANDED later delivers the result.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77697");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // When the service has a track, its now-playing text is used, except for the
                // no_track placeholder, and a remote current item adds its uri. Otherwise the
                // local current item is used. An empty result falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists; setRepeatMode still
            // updates the service and the preference.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving the scroll position here also covers leaving the screen without stopping it.
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    /** Fills dialog 2's view from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog() {
                // Runs only while the dialog is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream details, description)
                    // shows its heading, rule and text only when its value is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view instead of run at once, and
                            // the saved offset is reapplied only when there is a description to
                            // scroll.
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
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;
            case 3:
                // Each time dialog 3 is shown, it starts the lookup for selectedItem. Live streams
                // use StreamInfoTask unless the uri matches lastBadHtml, asset items open a file
                // descriptor for AssetInfoTask, and other items use RemoteInfoTask.
                final AudioItem audioItem = selectedItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network lookup, and showStreamInfo
                        // shows the item's own title and description.
                        if (isNewHtml(audioItem.uri)) {
                            selectedItem = audioItem;
                            final StreamInfoTask.ResultListener infoTaskListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    // A null info fails the instanceof test and is not a String
                                    // either, so it leads to the error dialog with the generic
                                    // unable_to_get_track_info text.
                                    final Object data = info;
                                    if (handler != null) {
                                        if (data instanceof StreamInfo) {
                                            showStreamInfo(audioItem, (StreamInfo) data);
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The spinner is removed before the error dialog
                                                    // appears. Pressing OK clears showingTrackInfo and
                                                    // the selection.
                                                    removeDialog(3);
                                                    String errorText = data instanceof String
                                                            ? (String) data
                                                            : getString(R.string.unable_to_get_track_info);
                                                    android.support.v7.app.AlertDialog.Builder builder =
                                                            new android.support.v7.app.AlertDialog.Builder(Radio77697.this)
                                                            .setTitle(R.string.audio_metadata_get_track_info_title)
                                                            .setMessage(errorText)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    showingTrackInfo = false;
                                                                    selectedItem = null;
                                                                }
                                                            });
                                                    builder.create().show();
                                                    isNewHtml(audioItem.uri);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 mean the stream has no usable status page.
                                    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                        // The stored value is what isNewHtml later compares item
                                        // uris against, so a matching item skips the status page
                                        // lookup next time.
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskListener);
                            // Stored so that cancelling dialog 3 or destroying the activity can
                            // cancel the task.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showStreamInfo(audioItem, StreamInfo.unknown());
                        }
                    } else {
                        selectedItem = audioItem;
                        final TrackInfoCallback infoTaskListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // A result is handed to Radio77697TrackInfoCallback together with
                                // this activity and the item. Only a null result reaches the error
                                // path below, and it shows the generic message.
                                if (trackInfo != null) {
                                    new Radio77697TrackInfoCallback(Radio77697.this, audioItem).onTrackInfo(trackInfo);
                                    return;
                                }
                                final Object data = trackInfo;
                                isNewHtml(audioItem.uri);
                                removeDialog(3);
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String errorText = data instanceof String
                                                    ? (String) data
                                                    : getString(R.string.unable_to_get_track_info);
                                            android.support.v7.app.AlertDialog.Builder builder =
                                                    new android.support.v7.app.AlertDialog.Builder(Radio77697.this)
                                                    .setTitle(R.string.audio_metadata_get_track_info_title)
                                                    .setMessage(errorText)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            selectedItem = null;
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.uri;
                                // Asset uris are relative to the playlist folder. For example,
                                // folder "Radio77697/radio_playlist_27" and uri "a.mp3" open
                                // "Radio77697/radio_playlist_27/a.mp3". A null or empty folder
                                // uses the uri as it is.
                                String folder = playlist != null ? playlist.folder : "Radio77697/radio_playlist_27";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is abandoned before
                                // it starts and an error dialog is shown instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String errorText = getString(R.string.unable_to_get_track_info);
                                            android.support.v7.app.AlertDialog.Builder builder =
                                                    new android.support.v7.app.AlertDialog.Builder(Radio77697.this)
                                                    .setTitle(R.string.audio_metadata_get_track_info_title)
                                                    .setMessage(errorText)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            selectedItem = null;
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item selected there is nothing to look up, so only the error dialog
                    // appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String errorText = getString(R.string.unable_to_get_track_info);
                                android.support.v7.app.AlertDialog.Builder builder =
                                        new android.support.v7.app.AlertDialog.Builder(Radio77697.this)
                                        .setTitle(R.string.audio_metadata_get_track_info_title)
                                        .setMessage(errorText)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                selectedItem = null;
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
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
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77697_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    // Create, Start, Stop, Destroy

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
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle oldState) {
        super.onSaveInstanceState(oldState);
        if (selectedItem != null) {
            oldState.putParcelable("GettingTrackInfo", selectedItem);
        }
        oldState.putString("LastBad7Html", lastBadHtml);
        oldState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise the key is left out, and onCreate reads it back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                oldState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        oldState.putString("TrackInfoTitle", trackInfoTitle);
        oldState.putString("TrackInfoAlbum", trackInfoAlbum);
        oldState.putString("TrackInfoArtist", trackInfoArtist);
        oldState.putString("TrackInfoYear", trackInfoYear);
        oldState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        oldState.putString("TrackInfoDescription", trackInfoDescription);
        oldState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        oldState.putBoolean("NeedRefreshAction", needRefreshAction);
        oldState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        oldState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and the music stream type. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            start.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // cacheBindRequested takes bindService's return value. A refused bind is therefore
            // tried again on the next start, and onStop unbinds only a bind that succeeded.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77697.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receivers registered with LocalBroadcastManager only get broadcasts sent through it
            // inside this app's process.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls in case the service is still bound and already playing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Manager-driven lists are handed back for saving unless a save is already running.
        if (playlistExpandable && !Radio77697_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens even when the connection is still pending, since bindService was
        // called either way.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }
        stopBlinking();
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
        // Cleared so the next start looks these views up again. Because updateNowPlaying only sets
        // the title when titleText is null, this also forces a title refresh.
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int hi, int mid) {
        if (hi != -1) {
            toolbarColor = hi;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(mid);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The saved preference wins. If none is saved, the playlist's mode is used, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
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
     * Returns the repeat mode stored by setRepeatMode, or OFF when none is stored. The
     * PlaylistManagerReceiver applies it to each newly delivered list.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (saved != null) {
            return Playlist.RepeatMode.valueOf(saved);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both the local list and the service's list, which may be different
     * objects, then persists it. commit writes synchronously. Menu callers pass a null message, so
     * no toast is shown for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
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
     * The service takes the new mode through setRepeatMode, while the local list's field is set
     * directly. The preference then keeps it for the next delivered list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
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
     * This is the gate used by the receivers and controls: the service exists, this screen has a
     * list, and that list matches the one in the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns false for null and for a value equal to lastBadHtml. While lastBadHtml is null, any
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Whether the cache service reports an existing local file for the given path
    private boolean isCachedFile(String path) {
        // True only when the cache service is bound and the path it maps to exists on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void mergeWithServicePlaylist(Playlist loadedList) {
        // Called after playlist has already been set to loadedList, so the isEqualTo check
        // compares the service's list with the loaded one. A service list that is neither equal
        // nor matching keeps playing untouched.
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the loaded list, first by
                    // item and then by uri. For example, index -1 with current uri u found at
                    // position 2 makes 2 the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state and replaces the
                // service's list.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Ends the blink with the time text visible, so a resumed or stopped track never leaves it
        // hidden.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the seek bar and time text, looking the seek bar up again if onStop cleared it.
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
     * Records the request and offers the system write-settings screen. That screen returns with
     * request code 50 to onActivityResult, which replays the stored request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingSoundType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data makes the settings screen open on this app's
                                // own entry.
                                requestIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    // Utility functions

    private void showToast(String message) {
        // Reuses one Toast, so a fast series of mode changes replaces the text instead of queueing
        // several toasts.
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
     * A textColor of -1 means the tint is resolved from the toolbar_theme attribute; if that
     * attribute resolves to 0, the previous toolbarThemeColor is kept. The result tints play,
     * pause and stop and colors the title and time.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int appThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (appThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, appThemeId));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // toolbarTextColor gets the theme accent derived from the tint, while the controls below
        // all use toolbarThemeColor.
        toolbarTextColor = toolbarThemeColor;
        int appThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (appThemeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, appThemeId),
                    toolbarThemeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarThemeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, valid position, item not a live stream, and
     * telephony present for ringtones. If all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type; each failure shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Ringtones need a phone, but notification and alarm sounds are allowed on
                        // devices without telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the time view up lazily, because the controls layout is inflated from a stub and views
     * can be cleared in onStop.
     */
    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Makes position current, hands the list to the service and sends PLAY for that index. Nothing
     * is sent when the adapter has no item at that position or the service is not connected.
     * Clearing titleText makes the following updateNowPlaying rewrite the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(play);
            titleText = null;
            // When the connection has dropped, the play intent is reused to bind again.
            // onServiceConnected then refreshes the controls.
            if (!audioBound) {
                bindRequested = true;
                bindService(play, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved and compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types, so the exception
     * branch is not reached from here.
     */
    private String getSoundTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77697");
    }

    /**
     * Hands the manager a list template without tracks (folder, source, modes and id) plus the
     * four resource array ids to expand. SAVE_AFTER_EXPANDING asks for the result to be saved, and
     * PLAYLIST_EXPANDED delivers it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77697/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio77697_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77697_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77697_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77697_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77697_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77697_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, and otherwise swaps
     * in the current list. Its auto-play block mirrors onServiceConnected, so whichever of binding
     * and list delivery finishes second starts playback, and both clear the flags.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77697));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(serviceList);
                // && binds tighter than ||, so this reads as isStopped() || (isPaused() &&
                // !samePlaylist). A service that is paused on this same playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(serviceList);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes. It is separate from
        // the activity-private getPreferences file used for scroll state.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListState, or to the top when nothing is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with NO_POSITION stored as 0, along with the
            // list's playback state name and current index.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private static boolean isStorageMounted() {
        // Uses the external storage state string, since setRingtone needs mounted storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so the answer is always
        // true there.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void showRefreshAnimation() {
        // Starts the refresh animation when the menu item exists. Otherwise it sets
        // startProgressWhenReady, so onCreateOptionsMenu starts it once the item is created.
        final MenuItem refresh = refreshItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refresh);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred flag, so a menu built later does not start an animation that
        // has already ended.
        final MenuItem refresh = refreshItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this list. The title is set only when titleText is null,
     * that is after onStop or playTrack. The progress loop is restarted after removing any earlier
     * copy, so only one one-second loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeText != null) {
                        timeText.removeCallbacks(progressRunnable);
                        timeText.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing, and play shows otherwise, so
        // exactly one of the two is visible when both exist.
        boolean actionVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actionVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actionVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through setCurrentPlaylist before the SAVE intent is sent,
        // so the manager saves the list that is current at this moment.
        Intent save = new Intent("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.action.SAVE", null, this,
                Radio77697_PlaylistManager.class);
        save.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77697_playlist.json");
        Radio77697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback, then redraws the list when anything changed. The loops stop early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio77697 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads start during this pass only when NetworkState.isConnected() is
                // true.
                boolean isGsm = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, and
                    // the sameList checks below keep every row from being marked as playing.
                    AudioItem currentItem = sameList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag whose file is gone is cleared. A DOWNLOADED record
                                // gets the flag when its file exists, or is reset to NONE when it
                                // does not.
                                if (cacheItem.cached) {
                                    boolean keep = activity.isCachedFile(cacheItem.fileName);
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = activity.isCachedFile(cacheItem.fileName);
                                    if (keep) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isGsm && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!sameList || !isCurrentItem)) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                            }
                            // The current row of this list mirrors the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection, only the file checks run; playback states are
                    // left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean keep = activity.isCachedFile(cacheItem.fileName);
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = activity.isCachedFile(cacheItem.fileName);
                                    if (keep) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // The redraw happens only for an uncancelled run that changed at least one record.
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. All of them are ignored unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing resets the seek bar and time to 0 and shows the new title with the
                    // pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped resets progress and blanks the title, unless it already shows
                        // the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows' play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast feeds the seek bar when it exists, and the
                // time text in both cases.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audioText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Any other text is replaced by "" while
                // the service is stopped and the title is not no_track, so a stopped player shows
                // a blank title.
                if (audioText == null || audioText.length() == 0) {
                    audioText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                audioText = "";
                            }
                        }
                    }
                }
                setTrackTitle(audioText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A missing message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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
     * Receives the playlist manager's results. Loaded and expanded lists replace the local one, a
     * missing saved list triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no list
                // or its list matches the old local one, and only then does the service take the
                // new list.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Saved repeat and shuffle modes are applied to each delivered list before it is
                // merged with the service.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio77697_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved straight back through the manager. Expanded
                    // lists skip this step because the expand request already asked for saving.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    // Resumes blinking when the newly adopted list is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio77697_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The refresh animation stops even when no list arrived.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev278432.app406510.Radio77697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
