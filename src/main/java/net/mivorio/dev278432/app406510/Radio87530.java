/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for playback, redrawing
 * the play and pause buttons, seek bar, elapsed time and track title from the service's local
 * broadcasts. The playlist comes in one of two ways. It is either built at once from string-array
 * resources, or, when those resources mark it as expandable, it is loaded or expanded by
 * Radio87530_PlaylistManager, whose broadcasts hand the result over through
 * Radio87530_PlaylistManager.getCurrentPlaylist. A second binding to AudioCacheService serves the
 * download, delete and progress commands of the row context menu. Bindings and receivers are set
 * up in onStart and torn down in onStop, shuffle and repeat modes persist in shared preferences,
 * and track info goes through a progress dialog, an async lookup and then showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.AdvanceMode;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the control buttons, the row tap listener and the row context
 * menu builder, so those three callbacks all reach this activity's playlist and service
 * references.
 */
public class Radio87530 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * id is what starts an info lookup, and the lookup's result then shows the info id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request codes for ringtone, notification and alarm. Each is stored in permissionRequestCode
     * and passed to requestPermissions, and onRequestPermissionsResult maps it back to a
     * RingtoneManager type. They share numbers with the dialog ids but are read by different
     * callbacks.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, started from
     * requestWriteSettingsPermission and matched in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View infoView;
    private Playlist playlist;
    /**
     * The item whose info is being fetched. It is saved under GettingTrackInfo and read back in
     * onCreate, and it is cleared once showTrackInfo runs or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose lookup reported an error, compared by isNewHtml so that stream
     * is not looked up again. It is written from a lookup callback, which is why it is volatile.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle, even when the title view could not be found. It is
     * saved as StatusText and compared with the no_track string to decide whether a stop blanks
     * the title.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist the manager service has to load or expand.
     * It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshList or the service
     * connection then plays track 0 once, if the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Pending permission step and the row position it is for, both -1 when nothing is pending.
     * They carry the request across the write-settings screen and the storage permission prompt.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getAppNameResId. It is passed back to
     * AppUtils.getAppName for the share text fallback.
     */
    int accentColor = -1;
    /**
     * Taken from the binder in onServiceConnected and null until then, so most callers check it
     * before use. onDestroy drops it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True while the info dialog is up. The dialog's OK and cancel clear it, and it is saved so
     * focusInfoView and the scroll capture know to act after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Reused by showToast, so quick taps on the shuffle or repeat indicator replace the text of
     * one toast.
     */
    private Toast toast = null;
    /**
     * Default colors kept until applyThemeColor resolves them from the toolbar theme or from the
     * swatch callback.
     */
    private int textColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    /**
     * serviceBound is set when the connection arrives. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice and onStop still unbinds a connection that has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * cacheBindRequested holds bindService's return value, so a failed bind is retried on the next
     * onStart and is not unbound in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Gate the ringtone, notification, alarm and share entries, both when the context menu is
     * built and when one of them is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Phase of the blink: the runnable applies it and then flips it, so successive runs alternate
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Lookup callbacks post dialog changes to it so
     * those changes run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Records a refresh spinner request made before the menu existed. onCreateOptionsMenu shows
     * the spinner once refreshItem is found, and showRefreshAction clears the flag when it can
     * expand the item.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is saved and restored with
     * the instance state.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, held so showRefreshAction and hideRefreshAction can expand or
     * collapse its action view. It is null when the item was removed.
     */
    private MenuItem refreshItem;
    private int rotation = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingInfo;
    /**
     * Track index from the AutoPlayTrack extra, read only on fresh creation. It is -1 for none and
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Toggles the elapsed time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The blinker may fire before the time view has been looked up, so nothing is changed
            // until setTimeText has found it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Contents of the info dialog. They are saved in onSaveInstanceState and restored in onCreate,
     * so focusInfoView can refill a recreated dialog, and infoScrollY puts the description back at
     * its saved scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Applies the mode to this activity's playlist and to whatever playlist the service holds,
     * then stores the enum name under PLAYLIST_MODE, where getPlaylistMode and every later
     * playlist build read it. A null or empty text skips the toast, which is how the options menu
     * changes modes silently.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service takes the mode through its setter, while the local playlist gets the field
     * directly. REPEAT_MODE is read again by PlaylistManagerReceiver whenever a loaded or expanded
     * playlist replaces the current one.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Registered in onStart for state, position, now-playing text, track change and error
     * broadcasts, and unregistered in onStop. It keeps the controls in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is bound and its playlist matches this
            // one, so playback started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant. A
                // missing or unknown name throws instead of falling to the default case.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing already shows the pause button and rewinds the seek bar and time
                    // to zero, so the controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);  // reset position indicator to start
                        }
                        setTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before the position is
                    // rewound.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);  // reset position indicator to start
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text. A null statusText leaves the title as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi also restarts the once-a-second position poll while the
                    // service reports it is playing.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows the play button and starts the blinker, which flashes the
                    // elapsed time until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track markers follow the
                // service. recyclerView is the one set in onCreate.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is given in the same units as the service's getPosition, and
                // TimeFormatter turns it into the displayed time.
                int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked unless the title already reads no_track, so stale
                // text does not come back after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A message takes the title slot. A broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Records the text before the view lookup so saved state keeps it even without a view. The
     * view is looked up lazily because playTrack and onStop set trackTitleView to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only when the caller
     * reports playing and the service's playlist matches this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, the present artist, album and year follow
     * in parentheses, comma separated; a stream also gets a space and its uri. Without a title
     * only the uri is used. Example: title Jazz, no artist, album Live, year 2001 gives Jazz
     * (Live, 2001). A non-empty result passes through the listening_to format; a null item gives
     * "".
     */
    private String describeTrack(AudioItem audioItem) {
        // Stays empty when the item is null, or has no title and no uri, which lets the share
        // handlers put in their own fallback text.
        String  nowPlaying = "";

        if (audioItem != null) {
            String trackName = audioItem.title;
            String trackArtist = null;
            String trackAlbum = null;
            String trackYear = null;
            if (trackName != null && trackName.length() > 0) {
                String metadata = "";
                trackArtist = audioItem.artist;
                trackAlbum = audioItem.album;
                trackYear = audioItem.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    metadata = " (";
                    if (haveArtist) {
                        metadata += trackArtist;
                        if (haveAlbum) {
                            metadata += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        metadata += trackAlbum;
                        if (haveYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        metadata += trackYear;
                    }
                    metadata += ")";
                }
                trackName += metadata;

                if (audioItem.isRemote()) {
                    // A remote item puts its uri after the title, so a title Jazz with uri u gives
                    // Jazz u before the listening_to format is applied.
                    String now = trackName.length() > 0 ? trackName + " " : trackName;
                    now += audioItem.uri;
                    nowPlaying = now;
                } else {
                    nowPlaying = trackName;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        if (nowPlaying.length() > 0) {
            // Only non-empty text is wrapped, so callers can test for length zero to detect that
            // nothing could be described.
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        return nowPlaying;
    }

    /**
     * Maps the cache file name to a path through the bound cache service and checks that the file
     * exists. It returns false with no cache service or an empty name. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Builds an empty playlist shell with the saved shuffle mode and hands it to the manager
     * through setCurrentPlaylist before sending EXPAND. The manager gets the four resource arrays
     * and the JSON file name, and its PLAYLIST_EXPANDED broadcast is taken up by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87530_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.folder = "Radio87530/radio_playlist_55";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here. The receiver replaces it with the stored REPEAT_MODE once the
        // expanded playlist arrives.
        builder.repeatMode = RepeatMode.OFF;
        // The class name is used as the id, as in the builder in onCreate, so playlists built by
        // either path get the same id.
        builder.id = getClass().getName();

        final Playlist pendingPlaylist = builder.build();
        Radio87530_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87530_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87530_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87530_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87530_track_types);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87530_playlist.json");
        // Asks the manager to write the expanded playlist to the named file, the same file that
        // the LOAD and SAVE requests use.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Shows the refresh spinner, or marks it as pending if the menu does not exist yet; the
        // PLAYLIST_EXPANDED or ERROR broadcast hides it again.
        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the current playlist over through the static setter, then asks the manager to write it
     * to the same JSON file that LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.action.SAVE", null, this, Radio87530_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87530_playlist.json");
        Radio87530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row and settles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context and as both the tap and context menu
            // listener, plus the row layout it inflates.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87530));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            // Trace: with autoPlayTrack 3 and the service stopped, track 3 plays and both autoplay
            // flags are cleared. If the service is paused on this same playlist, nothing plays but
            // the flags are still cleared. With no service yet, the flags wait for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThis = playlist.matches(servicePlaylist);
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThis = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu items are assigned groupIds that correspond to
        // the commands and actions.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A valid index can still give a null item. The header then falls back to a generic
            // title, and the track info entry is left out.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Each entry's group id selects the command in onContextItemSelected, and its item
                // id carries the row position, which is how the handler knows which track was
                // picked.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device, as judged by isPhone.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored, for example a tap reported for a row no longer bound to an
     * index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = Radio87530.eventName();
        String title = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87530");
    }

    /**
     * Moves the local current index, takes the item from the adapter at the same position and
     * hands the whole playlist to the service before sending PLAY with TRACK_INDEX. Nothing
     * happens without a service or when the adapter has no item at that position.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, Radio87530.this, audioService.getClass());
                playerIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                // Starting the service before binding keeps it running after this activity unbinds
                // in onStop.
                startService(playerIntent);
                // Nulled so syncPlaybackUi finds the view again and refreshes the title for the
                // new track.
                trackTitleView = null;
                // If the connection has not arrived yet, the bind is made here and
                // onServiceConnected does the UI sync once it arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playerIntent, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Acts only while the service is bound and playing this playlist. The title is written only
     * when trackTitleView was cleared, for example by playTrack or onStop. A position of -1 shows
     * as 0:00, and pending poll callbacks are removed before one is posted, so there is a single
     * once-a-second chain.
     */
    private void syncPlaybackUi() {
        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
        if (audioService != null && isPlayingThisPlaylist) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second while it is playing, moving the seek bar and time. It stops
     * rescheduling itself as soon as the service reports it is not playing; a Playing broadcast or
     * syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, because broadcasts and the poll can arrive before any earlier
     * lookup.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout, whose views are then looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87530_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces the music_controls stub with the radio controls. With NO_ID as the inflated
            // id, the inflated root keeps the id it has in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three buttons route their clicks to onClick, which dispatches by view id.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // On connect, the service is read from the binder's reference, the controls are synced,
        // and the blinker starts if the service is paused on this playlist. Then the two playlists
        // are reconciled. A matching non-empty service playlist replaces ours so both sides share
        // one object. An empty or absent one is replaced by ours. A different non-empty one is
        // left playing, and ours is kept.
        playlistConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                syncPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                    }

                    // Same precedence as refreshList, an explicit track first, else track 0; here
                    // it plays under the same check of the service's state.
                    boolean mayPlay = audioService.isStopped()
                            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayPlay) {
                            playTrack(0);
                        }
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

        // Once connected, the cache service switches to the shared current cache file and then
        // loads this screen's cache file if it exists. The switch comes first, so the load works
        // against the current file.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                String currentFileName = "audio_cache.dat";
                cacheService.switchCurrentFile(currentFileName);
                String loadFileName = "Radio87530_cache.dat";
                cacheService.loadFileIfAvailable(loadFileName);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                pendingInfo = null;
            }
        };

        if (accentColor == -1) {
            // Filled only once, while the field still holds -1.
            accentColor = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or a lookup was pending before recreation. Either
        // case makes the LOAD request below use a maximum age of 0 rather than one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so a rotation does not replay the requested track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher has no saved state and no fromNotification flag, so
        // autoPlayPending is true. Reopening from the notification leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested through
        // LOAD, and the result arrives as a broadcast. Otherwise the list is built at once from
        // the four resource arrays and shown.
        if (!Radio87530_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87530_track_types, R.array.Radio87530_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // DAY_IN_MILLIS is sent as MAX_AGE_MILLISECS unless the track info dialog was
                // involved, in which case 0 is sent.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                expandPlaylistAfter(maxAge);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.folder = "Radio87530/radio_playlist_55";
                builder = builder.addTracks(this, R.array.Radio87530_track_files, R.array.Radio87530_track_titles, R.array.Radio87530_track_descriptions, R.array.Radio87530_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87530_track_types, R.array.Radio87530_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio87530_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wman = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wman.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to resolve the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoView so focusInfoView and onSaveInstanceState
                // can reach its title, section and scroll views.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;
            // Cancelling the progress dialog cancels the lookup and removes the dialog. The next
            // showDialog then builds it anew, and onPrepareDialog starts a new lookup.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Maps the request code back to a RingtoneManager type and applies it to the stored row
     * position. An empty grant array, as for an interrupted request, does nothing. The pending
     * fields are reset after every code, the default one included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionAction = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing and its scroll view exists; otherwise the last stored value is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Sends LOAD for the playlist file with the given maximum age. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void expandPlaylistAfter(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.action.LOAD", null, this, Radio87530_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio87530_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the audio and cache services and registers the three receivers. Each step is guarded
     * by a flag or a null check so a repeated onStart does not double them, and onStop undoes each
     * one.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the music stream type. Binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent playerIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, Radio87530.this, AudioService.class);
            playerIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(playerIntent, playlistConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Uses whatever service reference is held. After a restart that is the one kept from the
        // previous connection, since onStop does not drop audioService.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. The EXPANDED status triggers a new
        // expansion, and the SAVED status sends LOAD with a maximum age of one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio87530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                expandPlaylistAfter(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and playback state on every pause, so restoreScroll has a recent
        // row.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable && !Radio87530_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet. unbindService needs a
        // matching bindService call, which both flags record.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, so a stopped screen does not bring the
        // spinner back later.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item dropped so a late result does not post
        // dialog work for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, such as on an
     * empty list. It writes to the activity's own preferences, not the shared file of getPrefs,
     * and restoreScroll reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    // The state name and current index are stored only when a playlist exists; the
                    // row is stored either way.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * False when the service is unbound or this screen has no playlist. Otherwise the playlists'
     * own matches check decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device
        // without telephony, gives false.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, and not a live stream.
     * Only then does it hand the item, folder and type to SetRingtoneService. Example: on a device
     * without telephony an alarm sound is still set, but a ringtone gets the wifi toast.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    boolean streaming = item.type.isLiveStream();
                    if (streaming) {
                        Toast.makeText(Radio87530.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(Radio87530.this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(Radio87530.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio87530.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio87530.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio87530.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; the callers pass only these
     * three.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
        return getString(resId);
    }

    private static String eventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and -1 goes to the superclass.
     * Groups 1 to 3 pass through the write-settings check and then the storage permission check.
     * The other groups act on the row's item or the services directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first, because the storage step may set
                    // the sound immediately. Without write access, the settings screen is offered
                    // and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = describeTrack(audioItem);
                            // An item with neither title nor uri describes as empty, so the share
                            // text names the app instead.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Radio87530.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio87530.this, R.string.error_no_playlist,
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
                        pendingItem = audioItem;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for pendingItem.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Downloads the item and plays it when done. The play request is wrapped
                        // in a PendingIntent that carries the index, the playlist id, the
                        // manager's action prefix and a nested PendingIntent to load the playlist
                        // file, so the service can rebuild the playlist on its own. Separate
                        // request codes are drawn for the two PendingIntents.
                        int actionCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio87530_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio87530_PlaylistManager.createLoadIntent(this, "Radio87530_playlist.json");
                        PendingIntent playlistLoadPi = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", playlistLoadPi);
                        PendingIntent playPi = PendingIntent.getService(this, actionCode, playIntent, 0);
                        if (playPi != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the same PendingIntent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri, false, true, playPi);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPi);
                                startService(intent);
                            }

                            String event = Radio87530.eventName();
                            String analyticsTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87530");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // The same download without the play request; the item must be
                        // downloadable and not a live stream.
                        if (cacheService != null) {
                            cacheService.downloadDefault(item2.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item2.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Deleting needs the bound cache service. There is no intent fallback here,
                    // unlike the download and cancel commands.
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(position);

                String event = Radio87530.eventName();
                String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87530");
                break;
            }
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.matches(servicePlaylist);
                    // Pause and stop apply only to the row that is the current track of the
                    // playlist the service is playing.
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.matches(servicePlaylist);
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.matches(servicePlaylist);
                    boolean doUpdate = false;
                    // Resetting progress on the current track stops playback first. For other rows
                    // only the stored progress is reset, and the list is redrawn only when
                    // something changed.
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // With a bound cache service the download is cancelled. Without one, a
                        // DELETE intent for the uri goes to the cache service.
                        if (cacheService != null) {
                            cacheService.cancelDownload(item2.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item2.uri);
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

    /**
     * Runs when the user returns from the write-settings screen. If access is now granted, the
     * saved step and position continue to the storage permission check; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionAction != -1) {
                    requestStoragePermission(permissionRequestCode, permissionAction);
                }
            } else {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays on the toolbar with its icon when shareVisible is set; otherwise it
        // is removed.
        if (shareVisible) {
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
        // The refresh item is kept only while needRefresh is set. A spinner requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists; without one they go to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved first so the list can return to it once the expanded
                // playlist is shown.
                savePlaylistState();
                expandPlaylist();

                String event = Radio87530.eventName();
                String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87530");

                handled = true;
                break;
            }
            // Prefers the service's now-playing text, adding the uri for a remote item. Otherwise
            // it describes the local current item, and with neither it names the app. Example: now
            // playing Song on a remote item with uri u gives listening_to(Song) u.
            case R.id.share: {
                String msg = "";
                String trackName = "";
                AudioItem currentItem = null;

                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    String noTrack = getString(R.string.no_track);
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(noTrack)) {
                        msg = getString(R.string.listening_to, trackName);

                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();
        // Play hands the playlist to the service and plays the current index; without a playlist,
        // index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, Radio87530.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                String event = Radio87530.eventName();
                String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87530");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            // With the service playing this playlist, next and previous go to the service.
            // Otherwise only the local current index moves and the rows are redrawn, which changes
            // the highlighted row without playing.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceMode.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio87530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio87530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist's field, so the stored value
            // decides which way it flips.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
            // no playlist or no mode.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A value of -1 resolves the text color from the toolbar theme; any other value is used as the
     * text color. The theme color is then derived from the text color through the theme's accent
     * color. The play, pause and stop icons and the title and time texts are tinted with the text
     * color.
     */
    private void applyThemeColor(int themeColor) {
        int resId;
        if (themeColor != -1) {
            textColor = themeColor;
        } else {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, resId);
                int textColor = ThemeUtils.getTextColor(themeContext);
                this.textColor = textColor;
            }
        }

        this.themeColor = textColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, resId);
            this.themeColor = ThemeUtils.getAccentColor(themeContext, textColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.textColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.textColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {

        // A toolbar color of -1 leaves the control bar's background unchanged; the tint below is
        // applied in every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    /** Fills the info dialog from the info fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
    void focusInfoView() {
                // Fills only while the dialog is meant to be visible and its view exists. An empty
                // title shows the track_has_no_title string.
                if (showingTrackInfo && infoView != null) {
                    TextView infoTextView = (TextView) infoView.findViewById(R.id.title_text);
                    if (infoTextView != null) {
                        String textTitle = null;
                        if (infoTitle == null || infoTitle.length() == 0) {
                            textTitle = getString(R.string.track_has_no_title);
                        } else {
                            textTitle = infoTitle;
                        }

                        infoTextView.setText(textTitle);
                    }

                    View header = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together, so an
                    // empty field leaves no heading behind.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String text = infoDescription;
                            infoTextView.setText(text);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out,
                                // which lets the saved offset reach into the new content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled on every show. For the progress dialog the lookup is chosen
        // by item kind: live streams query stream info, assets read the file descriptor, and
        // anything else is fetched remotely.
        switch (id) {
            case DIALOG_TRACK_INFO:
                focusInfoView();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:

                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri last failed skips the network lookup and shows
                        // unknown info right away.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final Radio87530 self = this;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    self.showTrackInfo(audioItem, info);
                                }

                                public void onParseError(Exception ex, String url) {
                                    self.showTrackInfo(audioItem, StreamInfo.unknown());
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Remember the address so the next request skips the lookup.
                                    self.lastBadHtml = audioItem.uri;
                                    self.showTrackInfo(audioItem, StreamInfo.unknown());
                                }
                            };
                            StreamInfoTask sit = new StreamInfoTask(listener);
                            infoTask = sit;
                            String uri = audioItem.uri;
                            sit.execute(uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    } else {
                        pendingItem = audioItem;
                        final Radio87530 self = this;
                        final TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Asset and remote results both go through TrackInfoHandler with
                                // this activity and the item.
                                new TrackInfoHandler(self, audioItem).onTrackInfo(info);
                            }

                            public void onRetrieveError(Exception ex) {
                                self.showTrackInfo(audioItem, StreamInfo.unknown());
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask mit = new AssetInfoTask(listener);
                            infoTask = mit;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Radio87530/radio_playlist_55";
                                String path;
                                // Example: folder Radio87530/radio_playlist_55 and uri a.mp3 open
                                // Radio87530/radio_playlist_55/a.mp3 from the assets. An empty
                                // folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + uri;
                                } else {
                                    path = uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                mit.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            self.showTrackInfo(audioItem, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask rit = new RemoteInfoTask(listener);
                            infoTask = rit;
                            String uri = audioItem.uri;
                            rit.execute(uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up. The removal is posted so
                    // it runs after the current showDialog call has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    boolean isNewHtml(String uri) {
        // A null uri counts as not new, as does one equal to the last failed stream uri.
        boolean isNewHtml = uri != null && !uri.equals(lastBadHtml);
        return isNewHtml;
    }

    /**
     * May be called from a lookup callback on another thread, so the work is posted to the main
     * thread. The lookup state is cleared first, then the progress dialog is replaced by the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (info != null && info != StreamInfo.unknown()) {
                        String lineSep = System.getProperty("line.separator");

                        // With a song title from the stream, the dialog title becomes the item
                        // title, two line separators and the song title. A nonzero status selects
                        // the online text.
                        infoTitle = info.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + info.getSongTitle() : audioItem.title;
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        infoShoutcast = getString(statusId) + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier track do not
                    // appear; the description comes from the item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Clears the task and pending item first, as showTrackInfo does. */
    void setupInfoView() {
        infoTask = null;
        pendingItem = null;
    }

    /** New info fields are shown from the top, as showTrackInfo does once they are set. */
    void showInfoSection() {
        infoScrollY = 0;
    }

    private void showToast(String text) {
        // Empty text is ignored. The first call creates the toast, and later calls only change its
        // text before showing it again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio87530.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track where it can be found again.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist, the current index is left
                // alone and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Trace: if the service's current index points at the item it is playing, that
                    // index is kept. Otherwise the item is searched for in the new playlist, first
                    // as an item and then by uri. If neither finds it, the new playlist keeps its
                    // own index.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied even when the index step is skipped, so the adopted
                // playlist reports the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name. Shuffle and repeat modes stored here are seen by any
        // screen that opens the same file.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins, and it must be a ShuffleMode constant name or valueOf throws. Without
     * one, the local playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScroll() {
        // Reads the row stored by savePlaylistState, using 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Marshmallow there is no runtime write-settings grant, so access counts as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending step and row, then asks the user. OK opens the system write-settings
     * screen for this package, and onActivityResult carries on. Cancel, the negative button or
     * dismissing the dialog clears the pending state.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int itemIndex) {
        this.permissionRequestCode = permissionRequest;
        this.permissionAction = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionAction = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, listener,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionAction = -1;
            }
        });
    }

    /**
     * With storage access granted, the sound is set at once and the pending state cleared.
     * Otherwise a rationale dialog or the system prompt requests it, and
     * onRequestPermissionsResult gets the same code and finishes. A code outside the three cases
     * sets nothing.
     */
    private void requestStoragePermission(final int permissionCode, final int position) {
        this.permissionRequestCode = permissionCode;
        this.permissionAction = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionGranted = ContextCompat.checkSelfPermission(Radio87530.this, permission);
        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
            switch (permissionCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionAction = -1;
            permissionRequestCode = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87530.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionAction = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(message, listener,
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionAction = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(Radio87530.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a string-array resource.
        String[] classNamesArray = res.getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87530_activity_title);
    }

    /**
     * Checks the cache entries of the playlist tracks against the files on disk and the
     * current playback state, and reports whether the list needs to be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read on the background thread.
         */
        Radio87530 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads start only while NetworkState.isConnected reports true.
                boolean isMobileData = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, and onPostExecute then
                    // skips the redraw.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // A row marked as cached whose file is gone loses the flag. A
                            // downloaded row that is not yet flagged gets the flag if its file
                            // exists, or falls back to NONE if not. Either way the list needs a
                            // redraw.
                            boolean isPinned = cacheItem.cached;
                            if (isPinned) {
                                boolean isCached = activity.isFileCached(cacheItem.fileName);
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(path, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean isCached = activity.isFileCached(cacheItem.fileName);
                                if (isCached) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            CacheState itemState = cacheItem.state;
                            if (isMobileData && itemState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadDefault(audioItem.uri);
                                }
                            } else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(path, CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // Update the state if it is current item, even if it
                        // hasn't started yet.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // The current row takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves the row's state as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String path = audioItem.uri;

                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            boolean isPinned = cacheItem.cached;
                            if (isPinned) {
                                boolean isCached = activity.isFileCached(cacheItem.fileName);
                                if (!isCached) {
                                    activity.cacheService.setItemFlag(path, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean isCached = activity.isFileCached(cacheItem.fileName);
                                if (isCached) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return needRefresh;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean needRefresh = (Boolean) o;
            // The redraw happens only when the background pass reported a change and the task was
            // not cancelled.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Expands the spinner when the menu item exists. Otherwise it leaves progressPending set, and
     * onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later menu build does not show a
        // stale spinner.
        progressPending = false;
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the local one,
     * NOT_LOADED falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist counts as playing this one.
                boolean activityPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored name must be a RepeatMode constant name or valueOf throws.
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio87530_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    // Repeat is the mode stored under REPEAT_MODE, OFF when none is stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList, so the new list already shows the index carried
                    // over from the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is written straight back to the same file through SAVE.
                    savePlaylist();

                    if (activityPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlaybackUi();

                    // After a load, a paused service on this playlist restarts the blinker, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be used, so the playlist is built by expanding it from the
                // resources.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activityPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio87530_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (activityPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Hidden even when no playlist was handed over, so the spinner does not stay up.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.Radio87530.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);

                    switch (state) {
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
