/*
 * Runs a radio screen: a RecyclerView of the playlist's tracks above play, pause and stop
 * controls, kept in step with a bound AudioService and AudioCacheService through local broadcasts.
 * onCreate builds the playlist from resource arrays or asks Radio140767_PlaylistManager to load
 * it; the manager's broadcasts then install currentPlaylist, hand it to the service and redraw the
 * list. onStart binds both services and registers three receivers, and onStop undoes each of
 * these. A row's context menu reaches track info, sharing, downloads, playback control and sound
 * setting, all keyed by the row's position.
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
 * Acts as click listener for the player buttons, and as row-click and context-menu listener for
 * the PlaylistAdapter, which receives this activity in refreshList.
 */
public class Radio140767 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // ========================================================================
    // listen to broadcasts
    // ========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each broadcast is acted on only while the service's playlist matches currentPlaylist.
         * Events from a service playing another list leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(BROADCAST_EXTRA_PLAYBACK_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra must be the exact name of a PlaybackState constant. valueOf
                    // throws IllegalArgumentException on any other name and NullPointerException
                    // when the extra is absent.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // The seek bar may not have been looked up yet, so the Stopped case
                            // finds it on demand before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);

                            // The blinker hides and shows timeText on each tick. After stopping
                            // it, the text is forced visible in case it stopped in the hidden
                            // phase; the Playing and Preparing cases do the same.
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it does not already hold the no-track
                            // text, so that text stays on screen after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncPlayerUi restarts the once-a-second progress polling for the new
                            // playback.
                            syncPlayerUi();
                            updatePlayButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Pause keeps the last time on screen and starts the blinker, so the
                            // time flashes until playback resumes or stops.
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }


                            break;
                        case Preparing:
                            // While preparing, the title shows the service's now-playing text and
                            // the position is reset. The pause button is shown because
                            // updatePlayButtons is given true.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows draw their own playback state, so every state change redraws the whole
                    // list. recyclerView is set in onCreate and used here without a check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Both branches format the same position for the time text; only moving the
                    // seek bar depends on the bar having been found.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(BROADCAST_EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(BROADCAST_EXTRA_SEEK_POSITION, 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(BROADCAST_EXTRA_NOW_PLAYING_TEXT);
                    // A missing or empty text becomes the no-track string. A non-empty text is
                    // blanked when the service is already stopped and the title is not the
                    // no-track text. For example, "News" arriving while stopped with title "" sets
                    // the title to "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (BROADCAST_ERROR.equals(action)) {
                    // An error broadcast without a message changes nothing; with one, the message
                    // replaces the title.
                    String errorMessage = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to Radio140767_PlaylistManager. A loaded or expanded list becomes
		 * currentPlaylist, a list that could not be loaded is rebuilt by expandPlaylist, and an
		 * expansion error stops the refresh spinner.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before currentPlaylist is replaced. It is true when the service has no
                // list or holds one matching the old list, and in that case the service is
                // switched to the new list below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                // The stored repeat and shuffle modes are read first and copied onto the incoming
                // list, so modes set through setRepeatMode and setShuffleMode survive a reload.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = currentShuffleMode();

                Playlist playlist = Radio140767_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = mode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // A freshly loaded list is written back through the manager at once. The
                    // expanded branch below skips this because expandPlaylist asks the manager to
                    // save after expanding.
                    savePlaylistState();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlayerUi();
                    // If the service is paused on this list, the blinker is restarted so the
                    // paused time keeps flashing.
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // There is no saved list to install, so the list is rebuilt from the resource
                // arrays and the refresh spinner starts.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same takeover as PLAYLIST_LOADED, but without saving, syncing the player
                // controls or restarting the blinker. The spinner is stopped even when the manager
                // has no list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = currentShuffleMode();

                Playlist playlist = Radio140767_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = mode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefreshSpin();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Only an expansion error has an effect: it stops the spinner started by
                // expandPlaylist. A missing state extra is skipped, but an unknown state name
                // makes valueOf throw.
                String stateName = intent.getStringExtra(BROADCAST_EXTRA_PLAYLIST_STATE);
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
	}

    // keep the service's playlist and its current track in step with the given playlist
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a playlist there is nothing to sync.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not isEqualTo currentPlaylist but matches the given
                // list, its position is carried over. When it matches neither, the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service list's index is used only when it is set and points at the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the given list, first by indexOf, then by uri. Example: an item indexOf
                    // cannot find, whose uri sits at position 4 of the new list, gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the given list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, even when the
                // index was left alone.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service had a list, so apart from the early return the
            // service always ends up holding the given playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    // ========================================================================
    // connect to the media player service
    // ========================================================================

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles the two lists. A non-empty service list
        // matching currentPlaylist replaces it, keeping the service's own index and state. A
        // missing or empty service list is replaced by currentPlaylist, and a non-matching
        // non-empty list is left as it is.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            // blink the time while paused
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a list that
                // does not match currentPlaylist, and not in any other state.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                // autoPlayIndex from the launch intent wins over playing from the top. Both
                // requests are cleared even when playback was not allowed, so each is tried once;
                // refreshList clears them the same way when the list arrives after the service.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps pointing at the old service until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is first switched to the shared cache file name, then asked to
            // load this screen's own cache file if one is available.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCache.switchCurrentFile("audio_cache.dat");

            audioCache.loadFileIfAvailable("Radio140767_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnecting clears the bound flag and the cache session but keeps audioCache,
            // which onStop sets to null after unbinding.
            cacheBound = false;
            cacheSession = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
	}
    /**
     * Views are looked up with findViewById when first needed. onStop drops titleText and seekBar,
     * and playTrack drops titleText, so the next use finds them again.
     */
    private TextView titleText;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and set
     * back to null in onStop, so it is registered once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one still
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
	/**
	 * Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
	 * app's process reach them.
	 */
	private LocalBroadcastManager broadcaster;

    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls with -1. There,
     * accentColor starts from textColor before the theme's accent is applied.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bind already
     * requested, so onStart and playTrack do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // remember pending permission requests
    private int pendingRequest = -1;
    /**
     * pendingType holds the playlist position picked in the context menu; requestSetSound and
     * onRequestPermissionsResult pass it to setRingtoneOf as the item index. Both pending fields
     * go back to -1 once a request is granted, refused or dismissed.
     */
    private int pendingType = -1;
    /**
     * These flags are private and assigned nowhere else. With these values the context menu offers
     * only track info and share, and the ringtone, notification and alarm branches of
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareButtonEnabled = true;
    /**
     * Filled in onCreate from AppUtils.getAppNameResId while still -1, and passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int appThemeId = -1;

    private static boolean radioMode = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private CacheSession cacheSession;

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and then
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
     * Mirrors the text last given to setTrackTitle, even when the title view was missing. It is
     * saved in instance state and compared against the no-track string by the receiver.
     */
    private String statusText;

    /**
     * statusText is set first, so the text is kept even when the title view is not in the layout
     * yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText  = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means take the text color from the toolbar_theme attribute; if that attribute resolves to
     * 0, the previous textColor stays. The accent is derived from the same theme, with textColor
     * as its fallback. The locals shadow the view fields, so the views are tinted without being
     * cached.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;

        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
            }
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText  = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText  = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound once settings may be written. Without storage
     * permission it requests it, after a rationale dialog when Android asks for one, and
     * onRequestPermissionsResult resumes with the same request code. With permission already
     * granted it sets the sound at once.
     */
    private void requestSetSound(int requestCode, int type) {
        pendingRequest = requestCode;
        pendingType = type;

        // explicitly request external writeStorage permission
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Radio140767.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // see if we need to show the rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio140767.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // OK requests the permission with pendingRequest, so that field must
                            // still hold the menu group when the dialog is answered. Cancel,
                            // dismissal or any other button clears both pending fields.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio140767.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Radio140767.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The menu group constants double as permission request codes and map one to one onto
            // RingtoneManager types. Any other code sets nothing but still clears the pending
            // fields.
            switch (requestCode) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    setRingtoneOf(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneOf(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneOf(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Flipped on each blinker tick. Starting from false, the first tick hides timeText and the
     * second shows it again.
     */
    private boolean blinkState = false;

    private Blinker blinker = new Blinker(new Runnable() {
		@Override
        public final void run() {
            // Nothing blinks until timeText has been looked up.
            if (timeText != null) {
                timeText.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, itemIndex names an
     * item, the item is not a live stream, and a ringtone is not requested on a device without
     * telephony. Each failure shows its own long toast. ringtoneType must be one of the three
     * RingtoneManager types, since ringtoneTypeName throws for any other.
     */
    private void setRingtoneOf(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // hand the item to the ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing, so
     * the chain ends by itself on pause or stop. It posts on the seek bar when present and on
     * timeText otherwise, which is why onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks timeText up on first use; text set before the layout has that view is dropped.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * The intent carries only the file name. The list itself reaches the manager through its
     * static current playlist, which is set before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.action.SAVE", null, this, Radio140767_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio140767_playlist.json");

        Radio140767_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager with the load request. onCreate passes 0 while track info
     * is showing or pending and 60*60*24*1000 = 86,400,000 ms, one day, otherwise; onRestart
     * passes the same day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.action.LOAD", null, this, Radio140767_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio140767_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty list with the folder, source, current shuffle mode, repeat OFF and this
     * class name as id, and installs it as the manager's current playlist. The manager is then
     * asked to fill it from the four resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140767_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio140767/radio_playlist";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio140767_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140767_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140767_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140767_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140767_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio140767_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * State behind the track info dialog. It is written by showTrackInfo and by other classes in
     * the package, read by prepareTrackInfoDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until the
     * lookup ends or is cancelled, and is saved under GettingTrackInfo so a recreated activity
     * still has it.
     */
    AudioItem pendingTrack;

    /**
     * Pause is shown only when playing is true and the service plays this list. In every other
     * case play is shown, including while the service plays another list.
     */
    private void updatePlayButtons(boolean playing) {
        boolean active = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compared with item uris before a stream lookup. It is volatile so a value written on another
     * thread is seen by reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null url and for a url equal to lastBadHtml; onPrepareDialog then shows
     * unknown stream info instead of starting a lookup. Example: lastBadHtml equal to the item's
     * uri gives false.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     * showTrackInfo and clearTrackInfo drop it.
     */
    TrackInfoTask infoTask;

    /** Clears the pending task and track, as showTrackInfo does first (the track info pieces call it). */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /** The info dialog always opens at the top, as showTrackInfo sets it (the track info pieces call it). */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the task and pending item at once, then on the handler removes the progress dialog and
     * fills the dialog fields. Live data is used only when streamInfo is non-null and not the very
     * object StreamInfo.unknown() returns. Example: title "Jazz" with song "Tune" gives "Jazz",
     * two line separators, then "Tune"; an empty song title leaves "Jazz".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    {
                        String shoutcastText = "";
                        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                            String linefeed = System.getProperty("line.separator");
                            if (streamInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + linefeed + linefeed + streamInfo.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // The shoutcast text has five lines: online or offline (by whether
                            // status is non-zero), current and unique listeners, peak, maximum,
                            // and bitrate.
                            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + linefeed
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + linefeed
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + linefeed
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcastText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The dialog opens at the top for each new result.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        differsFromLastBad(item.uri);
                    }
                }
            });
        }
    }

    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and with what the service is playing. The list is redrawn only when a record changed.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Object, Boolean> {
		Radio140767 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.audioCache != null) {
                boolean canUseCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                // playing this list
                if (activity.audioService != null) {
                    boolean isPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, current is AudioItem.empty(), so isCurrent
                    // compares each item with that item instead of the service's.
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();

                    for (int jj = 0; jj < itemCount && !isCancelled(); jj++) {
                        AudioItem item = activity.currentPlaylist.getItem(jj);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            // does audio cache know this item?
                            if (activity.audioCache.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(key);
                                {
                                    if (cacheItem.cached) {
                                        // A file counts only when storage is usable, the record
                                        // names a non-empty file, and the path from getCachedPath
                                        // exists.
                                        boolean isCacheFileAvailable = (canUseCache && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCache.getCachedPath(cacheItem.fileName)).exists() ? true : false);
                                        if (!isCacheFileAvailable) {
                                            activity.audioCache.setItemFlag(key, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (canUseCache && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCache.getCachedPath(cacheItem.fileName)).exists() ? true : false);

                                        // marked as downloaded, but the file doesn't exist?
                                        if (fileExists) {
                                            activity.audioCache.setItemFlag(key, true);
                                        } else {
                                            activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // QUEUED items are downloaded only when downloads are allowed
                                    // and the item is downloadable and not a live stream.
                                    if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCache.downloadDefault(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A record left PLAYING or STREAMING for an item that is
                                        // not the current item of the playing list is reset to
                                        // STOPPED.
                                        if (!isPlaying || !isCurrent) {
                                            activity.audioCache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item of the playing list is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused. In any other service state
                            // its record is left as it is.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int itemCount = activity.currentPlaylist.size();
                    for (int jj = 0; jj < itemCount && !isCancelled(); jj++) {
                        AudioItem item = activity.currentPlaylist.getItem(jj);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCache.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean isCacheFileAvailable = (canUseCache && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCache.getCachedPath(cacheItem.fileName)).exists() ? true : false);
                                    if (!isCacheFileAvailable) {
                                        activity.audioCache.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (canUseCache && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCache.getCachedPath(cacheItem.fileName)).exists() ? true : false);

                                    // marked as downloaded, but the file doesn't exist?
                                    if (fileExists) {
                                        activity.audioCache.setItemFlag(key, true);
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or a pass that changed nothing, leaves the list as drawn.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistLoadTask loaderTask;


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes
        );
    }

    private MenuItem refreshItem;

    /**
     * Before the options menu exists, refreshItem is null, so the request is kept in
     * startProgressWhenReady and onCreateOptionsMenu starts the spinner later. With the item
     * present it expands at once.
     */
    private void startRefreshSpin() {
        boolean keepRefreshing = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            keepRefreshing = false;
        }
        startProgressWhenReady = keepRefreshing;
    }

    /**
     * Also clears any spinner request still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions are ignored; any other position starts that track and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140767");
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected reads back. A position outside the list adds nothing, and a null item
     * gets the generic header and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; setRingtoneOf checks this again before acting.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands currentPlaylist to the service and sends a play intent for its current index, or
     * 0 without a list; pause and stop only send intents. Prev and next go to the service when it
     * plays this list. Otherwise they move the list's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140767");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a confirming toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or a
                // null mode counts as OFF.
                Playlist.RepeatMode repeat = (currentPlaylist != null && currentPlaylist.repeatMode != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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

    /**
     * The item id is the row position set in onCreateContextMenu, and the group picks the action;
     * an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows dialog 3; onPrepareDialog starts the actual
        // lookup.
        if (groupId == AUDIO_CONTEXT_MENU_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null) {
                    pendingTrack = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        boolean playStarted = false;
        switch (groupId) {
            case AUDIO_CONTEXT_MENU_RINGTONE:
                // The three sound branches first make sure settings may be written, going through
                // requestWriteSettings and onActivityResult when not. Only then does
                // requestSetSound check storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(AUDIO_CONTEXT_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(AUDIO_CONTEXT_MENU_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(AUDIO_CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem selected = currentPlaylist.getItem(itemId);
                        if (selected != null) {
                            // A selected item with no title and no uri gives an empty description,
                            // which is replaced by the listening_to text with the app name.
                            String message = describeNowPlaying(selected);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11:
                // download the item and play it once it is cached
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With equal codes and matching intents, getService with flags 0 would
                        // return an earlier PendingIntent carrying its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio140767_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title when non-empty, and a PendingIntent that loads the playlist
                        // file.
                        Intent loadIntent = Radio140767_PlaylistManager.createLoadIntent(this, "Radio140767_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.downloadFile(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // playStarted is set once the request is handed over, before any
                            // download has finished.
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Downloads a downloadable, non-live item without playing it. It goes through the
                // bound cache service, or through a DOWNLOAD intent to AudioCacheService when that
                // service is not bound.
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCache == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCache.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (currentPlaylist != null && audioCache != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        audioCache.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Both groups simply play the row, and the play is counted for analytics.
            case 15:
                playTrack(itemId);
                playStarted = true;
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current item; otherwise the choice is ignored.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current item of the playing list, this stops playback and resets its
                // saved progress to 0. For any other row it only resets progress, which needs the
                // bound cache service. The list is redrawn when anything changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setItemProgress(currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(currentPlaylist.getUri(itemId), 0);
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
                // Deletes the item's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        if (audioCache == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCache.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play branches log an analytics play event.
        if (playStarted) {
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio140767");
        }
        return true;
    }

    /**
     * handled stays false for the shuffle entries, for the repeat entries when there is no list,
     * and for unknown ids, so the superclass also sees those selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // returns true to consume options selection
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140767");
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, ignoring the no-track
                // string, followed by the item's uri when the item is remote. Without a service
                // track it describes the list's current item, and the app name is the last
                // fallback. Example: text "T" and a remote item with uri U give listening_to("T"),
                // a space, then U.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The extras are joined in parentheses after the title. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". Without a title the uri is used, and with neither ""
     * is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String subject = "";

        // handle null playing item
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String detailedTitle = title;

                // Example without an artist: title "T", album "B" and year "2001" give "T (B,
                // 2001)"; a year alone gives "T (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    detailedTitle += " (";
                    if (hasArtist) {
                        detailedTitle += artist;
                        if (hasAlbum) {
                            detailedTitle += ", " + album;
                        }
                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detailedTitle += album;
                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        detailedTitle += year;
                    }
                    detailedTitle += ")";
                }
                title = detailedTitle;

                // For a remote item the uri follows after one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                subject = title;
            } else {
                String key = item.uri;
                if (key != null && key.length() > 0) {
                    subject = item.uri;
                }
            }
        }

        return subject.length() == 0 ? "" : getString(R.string.listening_to, subject);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button id; cancelListener
     * handles the dialog being dismissed by back or an outside tap.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the request and explains why settings access is needed. On OK it opens the system
     * screen for this package's write-settings access, and onActivityResult continues from there
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequest = requestCode;
        pendingType = type;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingType = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. The pending fields are cleared for every request
        // code, including codes passed on to the superclass.
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    private boolean hasTelephony() {
        // Assumes telephony when TelephonyManager is unavailable; otherwise only PHONE_TYPE_NONE
        // counts as no telephony.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static String eventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The layout is audio_main, whose music_controls stub onCreate replaces with radio_controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Saves everything onCreate restores: the pending lookup item, lastBadHtml, the dialog flag
     * and text fields, the spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem checkItem = pendingTrack;
        if (checkItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", checkItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // capture scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the dialog's live scroll view, and only while the
            // dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(STARTING_PROGRESS_SPINNER_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(CURRENT_SAVED_STATUS, statusText);
    }

    // set while the activity is being retained across a configuration change
    private boolean retaining;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean autoPlayOnLoad;
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll. Auto-play is tried here as well as on service connection, so whichever happens
     * second starts it. Example: autoPlayIndex 3 with the service stopped plays track 3 and clears
     * both autoPlayIndex and autoPlayOnLoad.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // create the adapter if it's the first time -- otherwise just update it
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio140767));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();

        if (currentPlaylist != null && audioService != null) {
            boolean active;
            if (autoPlayIndex >= 0) {
                active = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayOnLoad) {
                boolean playing = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Scrolls to the position saveScroll stored in this activity's own preferences, or to the top
     * when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), with the list's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * before this method returns.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
     * is private to this activity and holds the scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then stores its name so
     * currentShuffleMode and later loads pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service is told through setRepeatMode, the list gets the field, and the name is stored
     * for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored preference wins; without one, the mode comes from currentPlaylist, then from the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Moves the list's cursor to index, then plays only when the adapter has an item there and the
     * service is known. titleText is dropped so the next syncPlayerUi fills the title from the
     * service's now-playing text. When not yet bound, the same play intent is used to bind.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem checkItem = null;
        if (adapter != null) {
            checkItem = adapter.getItem(index);
        }
        if (checkItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            titleText = null;

            // bind to the media service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is refilled from the fields. Dialog 3
     * starts a lookup for pendingTrack: a stream lookup for live streams, an asset lookup for
     * assets and a remote lookup otherwise. A null pendingTrack posts the error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackInfoDialog();
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml shows unknown stream info at
                        // once instead of being fetched again.
                        if (differsFromLastBad(item.uri)) {
                            pendingTrack = item;
                            Radio140767StreamInfoListener listener = new Radio140767StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingTrack = item;
                        Radio140767TrackInfoCallback listener = new Radio140767TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String assetFilePath = item.uri;
                                // Example: folder "Radio140767/radio_playlist" and uri "a.mp3"
                                // open "Radio140767/radio_playlist/a.mp3". A null or empty folder
                                // opens the uri as given, and without a list the default folder is
                                // used.
                                String currentPlaylistFolder = currentPlaylist != null ? currentPlaylist.folder : "Radio140767/radio_playlist";
                                if (currentPlaylistFolder != null && !"".equals(currentPlaylistFolder)) {
                                    assetFilePath = currentPlaylistFolder + "/" + assetFilePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                                assetTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio140767ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio140767TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /** The track info dialog is filled from the trackInfo fields (onPrepareDialog and the track info pieces). */
    void prepareTrackInfoDialog() {
                // Does nothing until dialog 2's view has been inflated and the info is marked as
                // showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text are shown only for a non-empty value
                    // and set GONE otherwise, so the dialog lists only the fields that have data.
                    // Album, year, shoutcast and description follow the same pattern.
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out. This happens only when there
                            // is a description.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed, as shareButtonEnabled says. The
     * refresh item is kept only when needRefresh, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem searchMenuItem = menu.findItem(R.id.share);
            if (searchMenuItem != null) {
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (searchMenuItem != null) {
                    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A baseColor of -1 leaves the controls background untouched. textColor is passed on, where -1
     * again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Setting a sound requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Inflated by onCreateDialog for dialog 2; null until then.
     */
    private View trackInfoView;

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // should never happen
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * From Android M on, writing system settings needs Settings.System.canWrite; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = (Settings.System.canWrite(this));
        } else {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Called once per dialog id until removeDialog drops it. Dialog 2 inflates the info view and
     * clears showingTrackInfo when closed by OK or cancel. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it while a task runs cancels the task and removes the dialog, so the next
     * showDialog(3) builds a fresh one and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            } })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * Acts only when the service plays this list. The title is filled only when titleText has not
     * been looked up yet, which playTrack arranges. While playing, progressRunnable is removed
     * before being posted again, so only one polling chain runs.
     */
    private void syncPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }
                    setTimeText(text);
                    if (audioService.isPlaying()) {
                        if (timeText != null) {
                            timeText.removeCallbacks(progressRunnable);
                            timeText.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Instance-state keys shared by onSaveInstanceState and onCreate.
     */
    private static final String STARTING_PROGRESS_SPINNER_KEY = "StartProgressWhenActionReady";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String CURRENT_SAVED_STATUS = "StatusText";

    /**
     * Inflates the radio controls into the stub, wires play, pause and stop, sets up the list and
     * restores saved state. It then decides auto-play and gets the playlist, either through the
     * manager or by building it at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio140767_activity_title);

        // The stub is replaced by the radio controls. An inflated id of View.NO_ID lets the inflated
        // layout keep its own id.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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
        // recyclerView must exist in the layout; it is used without null checks here and in
        // several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = AppUtils.getAppNameResId(this);
        }

        boolean wantTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pendingTrack sets wantTrackInfo, which
        // changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wantTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(CURRENT_SAVED_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STARTING_PROGRESS_SPINNER_KEY);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch intent can ask to play a given track, but only on a fresh start, never on
            // recreation. Playing from the top is wanted on a fresh start that was not opened from
            // the notification.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayOnLoad = (savedInstanceState == null && !fromNotification);

        // if currently fetching/saving the playlist update the UI accordingly
        boolean isLoading = Radio140767_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // An expandable list is loaded from the saved file, with a maximum age of 0 instead of
            // one day while track info is showing or pending. Otherwise the list is built here
            // from the four resource arrays and shown directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio140767_track_types, R.array.Radio140767_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad((showingTrackInfo || wantTrackInfo ? 0 : 60 * 60 * 24 * 1000));
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio140767/radio_playlist";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio140767_track_files, R.array.Radio140767_track_titles, R.array.Radio140767_track_descriptions, R.array.Radio140767_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                currentPlaylist = playlistExpander.build();
                refreshList();
            }
        } else {
            // A load is already running. The refresh flags are computed only on a fresh start,
            // since saved state supplies them on recreation, and the spinner resumes if the
            // manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio140767_track_types, R.array.Radio140767_track_files);
            }
            if (Radio140767_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // check for rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is only stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    private int lastRotation = -1;

    private int autoPlayIndex = -1;

    /**
     * Binds the audio service once per start, guarded by serviceBinding. Binds the cache service
     * once, keeping bindService's result so a failed bind is tried again next start. Then each
     * receiver is registered with its actions, and the controls are synced with whatever the
     * service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);

            // bind to the media service
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140767.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Only expandable lists are touched. An EXPANDED status from the manager re-expands the list,
     * SAVED reloads it with a one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio140767_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }


    /**
     * Saves the list scroll for restoreScroll and clears the retaining flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. It saves the list unless the manager is already saving, cancels the cache
     * pass, unbinds both services and unregisters the receivers. It stops the progress polling on
     * both views it may be posted on and the blinker, leaving the time visible, then drops the
     * cached title and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist state
        if (playlistExpandable && !Radio140767_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (timeText != null) {
                timeText.setVisibility(View.VISIBLE);
            }
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            broadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        titleText = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Any running lookup is cancelled before the activity goes away, and the lookup item and
     * service reference are dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private AudioService audioService;
    private AudioCacheService audioCache;

    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * True only when both the service and currentPlaylist exist and the service's list matches
     * currentPlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && currentPlaylist != null) {
            playing = currentPlaylist.matches(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Runs after the write-settings screen. If writing is now allowed and a request is still
     * pending, requestSetSound continues with the storage check; otherwise the pending request is
     * dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingType != -1) {
                        requestSetSound(pendingRequest, pendingType);
                    }
                } else {
                    pendingRequest = -1;
                    pendingType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int toolbarColor;

    private Playlist currentPlaylist;
    /**
     * Context menu group ids; requestSetSound also uses the three sound ids as permission request
     * codes.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Package-private dialog ids: 2 is the track info dialog and 3 the progress dialog shown while
     * a lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Keys for intent extras passed to the audio service and the playlist manager.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcast actions and extras sent by the audio service and read by
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.broadcast.ERROR";
    private static final String BROADCAST_EXTRA_PLAYBACK_STATE = "net.mivorio.dev278432.app406510.extra.STATE";
    private static final String BROADCAST_EXTRA_SEEK_POSITION = "net.mivorio.dev278432.app406510.extra.SEEK_POSITION";
    private static final String BROADCAST_EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT";
    private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR";

    /**
     * Broadcasts from Radio140767_PlaylistManager, handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev278432.app406510.Radio140767.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXTRA_PLAYLIST_STATE = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
}
