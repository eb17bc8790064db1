/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while an AudioCacheService keeps per-track cache
 * state. onStart binds both services and registers three local broadcast receivers; onStop saves
 * an expandable playlist, unbinds and unregisters them, so the two must stay balanced. Expandable
 * playlists come from a PlaylistManager service that answers by broadcast, after which
 * syncServicePlaylist and refreshPlaylistView hand the result to the player and the list. Player
 * state flows back through AudioServiceReceiver into the title, time, play/pause buttons and a
 * blinking time display, while context menu groups lead to ringtone, share, download and track
 * info flows that pass through permission prompts and dialogs 2 and 3.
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
import android.view.ViewGroup;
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
 * Registers itself as the click listener for the transport buttons and is handed to
 * PlaylistAdapter as item-click and context-menu listener, so taps and long presses on rows come
 * back to onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Shoutcastradio_1584017677_842161311c extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds what AppUtils.getAppNameResId returns. onCreate fills it once while it is still -1,
     * and the share actions pass it to AppUtils.getAppName for the fallback text.
     */
    int themeColor = -1;

    private static boolean initialized = true;
    /**
     * Static, so one ParentChecker serves every instance of this screen; isParentReachable queries
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Command (1 ringtone, 2 notification, 3 alarm) and list position parked while a permission
     * prompt is open. -1 in either means nothing is pending. The prompts reset both to -1 once
     * they finish or are refused.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Mirror of the last text given to setTitleText, kept even while the title view is missing. It
     * is saved as "StatusText", reapplied in onCreate, and compared with the no_track string when
     * playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected. onStop unbinds but keeps this reference, and only
     * onDestroy clears it, so code running between a restart and the new connection still sees the
     * previous service object.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection. serviceBindRequested is set before bindService, so
     * onStart does not bind twice while a connection is pending. onStop unbinds when either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * cacheService is cleared in onStop, unlike audioService. cacheBindRequested stores
     * bindService's return value, so a bind that failed is tried again on the next onStart, and
     * onStop only unbinds after a successful bind.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;

    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar, and playTrack
     * drops titleView, so the next access runs findViewById again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView timeView;

    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * All three receivers are registered through this manager, so they only get broadcasts sent
     * with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Shoutcastradio_1584017677_842161311c.CacheSyncTask cacheTask;

    /**
     * Each receiver field is non-null exactly while the receiver is registered. onStart creates
     * and registers a receiver only if its field is null, and onStop unregisters it and nulls the
     * field.
     */
    private Shoutcastradio_1584017677_842161311c.AudioServiceReceiver audioReceiver;
    private Shoutcastradio_1584017677_842161311c.SetRingtoneReceiver ringtoneReceiver;
    private Shoutcastradio_1584017677_842161311c.PlaylistManagerReceiver playlistReceiver;

    /**
     * applyThemeColor replaces textColor (for -1 only when the toolbar theme attribute resolves).
     * It recomputes accentColor from textColor on every call.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Last bar color from onToolbarSwatchReady other than -1; painted on the music_controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Gives the base class audio_main, the layout in which onCreate looks for the music_controls
     * stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist this screen shows. onServiceConnected adopts the service's instance when the
     * two match, and from then on list and player share one object with one current index and one
     * set of modes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * autoPlayTrack is the AutoPlayTrack extra on a fresh launch, else -1. autoPlayPending asks to
     * start track 0 on a fresh launch that does not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * them and resets them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * The refresh menu item; startRefreshProgress expands its action view and stopRefreshProgress
     * collapses it. It is null until the menu is created or when refresh is removed, and then
     * startRefreshProgress only sets progressPending.
     */
    private MenuItem refreshItem;
    /**
     * State of the track info dialog (id 2). Each of these fields goes into the saved Bundle and
     * is read back in onCreate, so the dialog shows the same text after recreation.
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
     * Content view of dialog 2, inflated in onCreateDialog. releaseTrackInfoRequest fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * loadTask is the running info lookup, cancelled from the progress dialog or in onDestroy.
     * pendingItem is the item being looked up. It is saved as "GettingTrackInfo", and a non-null
     * value on restore marks a lookup that recreation cut off.
     */
    TrackInfoTask loadTask;
    AudioItem pendingItem;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper. The lookup callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Uri of the last live stream whose info came back null or unknown. isNewBadHtml compares
     * against it so that stream is not fetched again, and it survives recreation as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;

    /**
     * playlistExpandable is Playlist.isExpandable's answer for the resource arrays. It decides
     * between loading through PlaylistManager and building directly, and whether onStop saves and
     * onRestart reloads. needRefresh keeps the refresh menu item, and progressPending remembers a
     * progress request made before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Menu switches. They decide both which items onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; only sharing is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the time-display blink: the blinker shows the view when this is true, hides it when
     * false, then flips it.
     */
    private boolean nowPlayingVisible = false;

    /**
     * Used for AudioService in onStart and playTrack. On connect it syncs the screen with the
     * service, reconciles the two playlists, then consumes any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the null checks below also cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it compares against the service's
            // playlist as it was on connect.
            refreshPlaybackUi();

            // A service paused on this screen's playlist gets the blinking time display at once,
            // without waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // The service already holds a non-empty playlist that matches ours. The
                    // service's instance replaces ours, also in the adapter. A service playlist
                    // that does not match is left untouched.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the generic autoplay flag.
                // Both are cleared so a later rebind does not start playback again. As in
                // refreshPlaylistView, playback that is already running is never taken over.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so canAutoPlay means stopped, or paused on another
                // playlist. A service that is playing, or is paused on this same list, keeps its
                // position. For example, AutoPlayTrack 2 with a stopped service plays track 2, and
                // the return skips the generic flag.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Used for AudioCacheService in onStart; points the service at its cache files on each
     * connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the service to audio_cache.dat first, then asks it to load this screen's
            // own cache file when that file is present.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Shoutcastradio_1584017677_842161311c_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the bound flag.
            pendingLoader = null;
        }
    };

    // Toggles the time display on and off while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1584017677_842161311c.this.timeView != null) {
                TextView view;
                int visibility;
                // Each tick alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                // space, so the controls do not shift.
                if (Shoutcastradio_1584017677_842161311c.this.nowPlayingVisible) {
                    view = Shoutcastradio_1584017677_842161311c.this.timeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Shoutcastradio_1584017677_842161311c.this.timeView;
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                // The flag is flipped after use, so each tick shows the opposite of the last. It
                // starts false, so the first tick hides the time. stopBlinking forces the view
                // visible but leaves this phase as it was.
                Shoutcastradio_1584017677_842161311c.this.nowPlayingVisible = !Shoutcastradio_1584017677_842161311c.this.nowPlayingVisible;
            }
        }
    });

    /**
     * Polls the playback position once per second. It re-posts itself only while the service
     * reports isPlaying, so the chain ends by itself on pause or stop; refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 goes to the bar as is and is shown as 0:00; any other value
                    // is formatted by TimeFormatter.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Posted on the seek bar when there is one, otherwise on the time view below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // The same update without a seek bar: only the time text changes, and the next
                // tick is posted on timeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings title, time and play/pause buttons in line with the service, but only while the
     * service plays this screen's playlist; otherwise nothing changes. The title is written only
     * when titleView has not been looked up yet, which is why playTrack clears it.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // For example, a position of -1 shows 0:00.
                int pos = audioService.getPosition();
                String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single updater chain. Without it, each
                    // refresh would add another chain and the text would update several times a
                    // second.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * True only when service and playlist exist and the service's playlist matches this one. It
     * gates AudioServiceReceiver, the play/pause buttons and prev/next, so another screen's
     * playback does not drive this UI.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * barColor -1 keeps the previous toolbarColor. bodyColor goes to applyThemeColor, where -1
     * means the text color comes from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }

    /**
     * Private file that holds PLAYLIST_MODE and REPEAT_MODE. It is opened by a fixed name, unlike
     * the getPreferences file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584017677_842161311c_activity_title);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Environment.MEDIA_MOUNTED is "mounted"; storage in any other state, read-only included,
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return "mounted".equals(extStorageState);
    }

    private boolean hasPhoneService() {
        // Looks up the service by its string name "phone", the value of Context.TELEPHONY_SERVICE.
        TelephonyManager mgr = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having phone service.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions count as writable, so
     * there the write-settings prompt is never shown.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even when the title
     * view does not exist yet.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }

    }

    /**
     * Looks up time_current on first use; does nothing when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }

    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Value 3 and every other value
        // reach the throwing default. The alarm case after it is still matched by value, so 4
        // yields alarm_sound.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved choice wins even over a playlist just loaded. valueOf throws
     * IllegalArgumentException if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Returns the saved REPEAT_MODE or OFF. Unlike getShuffleMode it never consults the playlist
     * or the service, and valueOf throws on an unknown saved name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListState in the activity's own preferences; with nothing
     * saved, the default 0 means the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Saves the first fully visible row, plus playback state and current index when there is a
     * playlist. For example, a row half cut off at the top is skipped and the next one is stored;
     * NO_POSITION, when no row is fully visible, becomes 0. commit writes synchronously. Nothing
     * is saved before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only records
     * progressPending, which onCreateOptionsMenu replays and onSaveInstanceState keeps.
     */
    private void startRefreshProgress() {
        boolean progPending = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            progPending = true;
        }

        this.progressPending = progPending;
    }

    /**
     * Collapses the action view when there is one, and clears the pending request in every case.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Puts this.playlist into the RecyclerView, creating the adapter on first use and swapping the
     * playlist after that, then restores the scroll position. If the service is known, it also
     * consumes the autoplay requests under the same rule as onServiceConnected; otherwise they
     * wait for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1584017677_842161311c));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    Playlist p = this.audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.matches(p);
                    // Plays only when the service is stopped, or is paused on a different
                    // playlist. For example, a service paused on this list keeps its track.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With neither a track index nor the pending flag there is nothing to start.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    Playlist p = this.audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.matches(p);
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }

                // Reached after either branch, so each request starts playback at most once.
                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Checks in order: external storage, a playlist, a valid position, not a live stream, and for
     * type 1 a phone radio. Each failure shows a long toast. Otherwise
     * SetRingtoneService does the work and answers by broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            boolean availableTrack = false;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    availableTrack = true;
                }

                // isValidIndex gates getItem, so an out-of-range position ends at the
                // could-not-get-selected-item toast.
                AudioItem trackItem = availableTrack ? playlist.getItem(position) : null;
                if (trackItem != null) {
                    String ringtoneTypeName;
                    // Live streams are refused with a toast naming the sound type.
                    if (trackItem.type.isLiveStream()) {
                        ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = this.hasPhoneService();
                        // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds go
                        // ahead on devices without one.
                        if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Item, playlist folder and type travel as extras. The service reports
                            // back with the RINGTONE_SET or ERROR broadcast that
                            // SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the screen: inflates the radio controls, wires the buttons and the list, restores
     * saved state, works out autoplay, and either starts a PlaylistManager load or builds the
     * playlist directly. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584017677_842161311c_activity_title);

        // Fills the controls area from radio_controls. If inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The buttons are looked up only after inflation, since they are in the radio_controls
        // layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the calls below dereference it.
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        boolean trackChanged = false;
        // Restores the fields onSaveInstanceState wrote. The key strings must stay identical on
        // both sides, "LastBad7Html" included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // trackChanged marks a lookup that recreation cut off. Together with showingTrackInfo
            // it makes the load below pass a maximum age of 0 rather than 86400000 ms (24 hours).
            trackChanged = gettingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // From here on the variable holds the fromNotification extra.
        gettingTrackInfo = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start, so recreation after a rotation does not play the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            gettingTrackInfo = intent.getBooleanExtra("fromNotification", false);
        }

        // For example: a launch intent without fromNotification gives true, one from the
        // notification gives false, and recreation with a saved Bundle gives false.
        autoPlayPending = savedInstanceState == null && !gettingTrackInfo;
        // While PlaylistManager is already loading, no new request is made; its broadcast delivers
        // the playlist to PlaylistManagerReceiver.
        if (!Shoutcastradio_1584017677_842161311c_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1584017677_842161311c_track_types, R.array.Shoutcastradio_1584017677_842161311c_track_files);
            // Expandable lists are loaded from the saved JSON file. PLAYLIST_LOADED installs the
            // result, and PLAYLIST_NOT_LOADED leads to startPlaylistExpand.
            if (playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackChanged ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays. The
                // folder prefixes asset paths in onPrepareDialog, and the id is the class name,
                // the same id startPlaylistExpand uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Shoutcastradio_1584017677_842161311c/radio_playlist_149";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1584017677_842161311c_track_files,
                        R.array.Shoutcastradio_1584017677_842161311c_track_titles,
                        R.array.Shoutcastradio_1584017677_842161311c_track_descriptions,
                        R.array.Shoutcastradio_1584017677_842161311c_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1584017677_842161311c_track_types, R.array.Shoutcastradio_1584017677_842161311c_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already running shows its progress in this new instance too.
            if (Shoutcastradio_1584017677_842161311c_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Binds both services and registers the receivers. onStop undoes each step, and the flags and
     * null checks keep the two sides balanced across repeated start/stop cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and the service's onBind receives
            // this intent with the START action and the PLAYER_TYPE extra.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584017677_842161311c.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioReceiver == null) {
            // The filter lists DEFAULT, so broadcasts that carry that category still match; a
            // broadcast with no category matches in any case.
            filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new Shoutcastradio_1584017677_842161311c.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Shoutcastradio_1584017677_842161311c.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Five PlaylistManager results; the receiver ignores PLAYLIST_SAVED and acts on the
            // rest.
            filter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Shoutcastradio_1584017677_842161311c.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // On a restart audioService still holds the reference kept through onStop, so the screen
        // catches up before the new connection arrives. On a first start audioService is null and
        // this does nothing.
        refreshPlaybackUi();
    }

    /**
     * Sets this playlist's current index, hands the playlist to the service and sends its play
     * action with TRACK_INDEX. Both the adapter and the service are needed; without either, only
     * the index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so nothing plays before refreshPlaylistView has set
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            // The service is started as well as bound, so playback keeps running after onStop
            // unbinds.
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi write the now-playing text.
            titleView = null;
            // When not bound, rebinding with the same intent leaves the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the timers, unbinds
     * both services and unregisters all three receivers, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1584017677_842161311c_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread if it is running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blink and the updater chain stop here, since their views are dropped below.
        stopBlinking();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // serviceBindRequested covers a bind whose connection has not arrived yet, so that one is
        // unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Only unbinds after a successful bindService.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }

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

        // Dropping these views forces a fresh lookup after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info lookup before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a command is parked, the flow goes on to the storage permission; if it is
     * still refused, the parked command is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only for expandable playlists: AdManager.refresh runs, and the manager's status decides
     * the rest. EXPANDED expands again, SAVED reloads with a 86400000 ms (24 hour) limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584017677_842161311c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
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

    /**
     * Called when the activity is kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after any
     * restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads. pendingItem is stored only while a lookup is running. The
     * scroll offset is read live from the dialog's scroll view and stored only while the dialog is
     * showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True for a non-null uri that differs from the last failed one. For example, with lastBadHtml
     * "u", checking "u" gives false, and onPrepareDialog shows unknown info without a new fetch.
     */
    private boolean isNewBadHtml(String checkHtml) {
        return checkHtml != null && !checkHtml.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; getCachedPath maps the name to a file,
     * which is then checked on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Asks PlaylistManager to read the playlist JSON, with maxMilliseconds as MAX_AGE_MILLISECS.
     * The answer comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxMilliseconds) {
        Intent intent =
                new Intent(
                        "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Shoutcastradio_1584017677_842161311c_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584017677_842161311c_playlist.json");
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(intent);
    }

    /**
     * The playlist does not travel in the intent; it is handed over with setLastPlaylist before
     * the service starts.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Shoutcastradio_1584017677_842161311c_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584017677_842161311c_playlist.json");
        Shoutcastradio_1584017677_842161311c_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to expand the playlist from the resource arrays and save it. A template
     * with the same folder, source, modes and id as in onCreate goes through setLastPlaylist
     * before the service starts. The result arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent =
                new Intent(
                        "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Shoutcastradio_1584017677_842161311c_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Shoutcastradio_1584017677_842161311c/radio_playlist_149";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Shoutcastradio_1584017677_842161311c_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1584017677_842161311c_track_files);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1584017677_842161311c_track_titles);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1584017677_842161311c_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1584017677_842161311c_track_types);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584017677_842161311c_playlist.json");
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshProgress();
    }

    // Hands the new playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service already holds this screen's playlist (isEqualTo), only the state
                // is copied before the hand-over. Otherwise a service playlist that does not match
                // the new one is kept, and the method returns without handing anything over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    // Finds the service's track in the new list. The old index stays when the item
                    // there is still what the service plays; otherwise the lookup goes by item,
                    // then by uri. For example, a track at index 3 that moved to 5 gets 5, and a
                    // track missing from the new list gives -1.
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

                    // An index of -1 leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied whenever the service held a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefresh, and a progress request made earlier is replayed now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareOptionEnabled) {
            item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items left unhandled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion starts.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584017677_842161311c");
                handled = true;
                break;
            // Handled only when there is a playlist; without one the item goes to super.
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
            // The share text is chosen in order. First the service's now-playing text wrapped in
            // listening_to, unless it equals no_track, followed by the uri of a remote current
            // item. Then this playlist's current item through buildNowPlayingText. Last,
            // listening_to with the app name. For example, now-playing "X" and a remote item with
            // uri U give the listening_to text for "X", a space, then U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode without a toast and report unhandled, so
            // super.onOptionsItemSelected sees them as well.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action whichever playlist the service is playing.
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
     * Sets the mode on this playlist and on the service's (which may be one object), then persists
     * it as PLAYLIST_MODE, which getShuffleMode reads first. The toast appears only for a
     * non-empty message; the menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * The service gets the mode through setRepeatMode and this playlist through its field.
     * REPEAT_MODE persists it for getRepeatMode, which PlaylistManagerReceiver applies to every
     * loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null and empty messages are ignored.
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
     * Shows pause only when the service is playing this screen's playlist, and play otherwise, so
     * exactly one of the two is visible. For example, while another screen's list plays, play
     * stays visible here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playVisible = false;
        if (isPlaying && this.isPlaybackActive()) {
            playVisible = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * With color -1 the text color comes from the toolbar theme, and the previous textColor stays
     * when that attribute does not resolve; any other color is used as is. accentColor comes from
     * the theme, with textColor as fallback. The play, pause and stop icons get an SRC_IN tint,
     * which keeps their shapes and changes only the color; title and time get the text color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int textThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textThemeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeRes));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int accentThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeRes), textColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Starts the Blinker whose runnable toggles the time display.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Needs timeView, and forces it visible so a stop never leaves the time hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the time text, looking up the seek bar if it is not cached yet.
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
     * Loaded and expanded playlists replace this.playlist with the saved repeat and shuffle modes,
     * go to the service through syncServicePlaylist and refresh the list. PLAYLIST_NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean use = true;
            Playlist p;
            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // use is false when there is no service, or when it holds a playlist that does not
                // match the current one; a service without a playlist counts as usable. The check
                // runs before this.playlist is replaced.
                if (Shoutcastradio_1584017677_842161311c.this.audioService == null
                        || Shoutcastradio_1584017677_842161311c.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1584017677_842161311c.this.audioService.getPlaylist().matches(Shoutcastradio_1584017677_842161311c.this.playlist)) {
                    use = false;
                }
                // Read before the assignment below, because getShuffleMode falls back to
                // this.playlist's mode when nothing is saved.
                Playlist.RepeatMode repeatMode = Shoutcastradio_1584017677_842161311c.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1584017677_842161311c.this.getShuffleMode();
                // The playlist arrives through the static getLastPlaylist, not in the intent.
                p = Shoutcastradio_1584017677_842161311c_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    Shoutcastradio_1584017677_842161311c.this.playlist = p;
                    Shoutcastradio_1584017677_842161311c.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1584017677_842161311c.this.playlist.shuffleMode = shuffleMode;
                    // Sync first, then refresh the list (which may consume autoplay requests),
                    // then save the playlist back with its modes.
                    Shoutcastradio_1584017677_842161311c.this.syncServicePlaylist(Shoutcastradio_1584017677_842161311c.this.playlist);
                    Shoutcastradio_1584017677_842161311c.this.refreshPlaylistView();
                    Shoutcastradio_1584017677_842161311c.this.savePlaylist();

                    // With use true the service is non-null, and it gets this playlist directly as
                    // well, because syncServicePlaylist may have returned early.
                    if (use) {
                        Shoutcastradio_1584017677_842161311c.this.audioService.setPlaylist(Shoutcastradio_1584017677_842161311c.this.playlist);
                        Shoutcastradio_1584017677_842161311c.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    Shoutcastradio_1584017677_842161311c.this.refreshPlaybackUi();
                    // Restarts the blink if the service is paused on the adopted playlist.
                    if (Shoutcastradio_1584017677_842161311c.this.audioService != null
                            && Shoutcastradio_1584017677_842161311c.this.isPlaybackActive()
                            && Shoutcastradio_1584017677_842161311c.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1584017677_842161311c.this.startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file: expand from the resources instead.
                Shoutcastradio_1584017677_842161311c.this.startPlaylistExpand();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same adoption as for a loaded list, without savePlaylist, since the expand
                // request carries SAVE_AFTER_EXPANDING.
                if (Shoutcastradio_1584017677_842161311c.this.audioService == null
                        || Shoutcastradio_1584017677_842161311c.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1584017677_842161311c.this.audioService.getPlaylist().matches(Shoutcastradio_1584017677_842161311c.this.playlist)) {
                    use = false;
                }
                Playlist.RepeatMode repeatMode = Shoutcastradio_1584017677_842161311c.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1584017677_842161311c.this.getShuffleMode();
                p = Shoutcastradio_1584017677_842161311c_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    Shoutcastradio_1584017677_842161311c.this.playlist = p;
                    Shoutcastradio_1584017677_842161311c.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1584017677_842161311c.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1584017677_842161311c.this.syncServicePlaylist(Shoutcastradio_1584017677_842161311c.this.playlist);
                    Shoutcastradio_1584017677_842161311c.this.refreshPlaylistView();
                    if (use) {
                        Shoutcastradio_1584017677_842161311c.this.audioService.setPlaylist(Shoutcastradio_1584017677_842161311c.this.playlist);
                        Shoutcastradio_1584017677_842161311c.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // Progress stops even when no playlist came back.
                Shoutcastradio_1584017677_842161311c.this.stopRefreshProgress();
            } else if (!"net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String statusExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // valueOf throws IllegalArgumentException for a name PlaylistStatus lacks;
                        // only ERROR_EXPANDING stops the progress.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Shoutcastradio_1584017677_842161311c.this.stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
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
     * Mirrors AudioService broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays something other than this
            // screen's playlist.
            if (!Shoutcastradio_1584017677_842161311c.this.isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes the time. Stopped resets progress and shows
                // play. Playing refreshes everything and restarts the position updater. Paused
                // shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (Shoutcastradio_1584017677_842161311c.this.audioService != null) {
                            Shoutcastradio_1584017677_842161311c.this.setTitleText(Shoutcastradio_1584017677_842161311c.this.audioService.getNowPlayingText());
                        }

                        Shoutcastradio_1584017677_842161311c.this.updatePlayControls(true);
                        Shoutcastradio_1584017677_842161311c.this.stopBlinking();

                        if (Shoutcastradio_1584017677_842161311c.this.seekBar != null) {
                            Shoutcastradio_1584017677_842161311c.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1584017677_842161311c.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Shoutcastradio_1584017677_842161311c.this.resetProgress();
                        Shoutcastradio_1584017677_842161311c.this.updatePlayControls(false);
                        Shoutcastradio_1584017677_842161311c.this.stopBlinking();

                        // The title is cleared when it shows a track, but kept when it holds the
                        // no_track text or is null.
                        if (Shoutcastradio_1584017677_842161311c.this.statusText != null && !Shoutcastradio_1584017677_842161311c.this.statusText.equals(Shoutcastradio_1584017677_842161311c.this.getString(R.string.no_track))) {
                            Shoutcastradio_1584017677_842161311c.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1584017677_842161311c.this.refreshPlaybackUi();
                        Shoutcastradio_1584017677_842161311c.this.updatePlayControls(true);
                        Shoutcastradio_1584017677_842161311c.this.stopBlinking();
                        break;
                    case Paused:
                        Shoutcastradio_1584017677_842161311c.this.updatePlayControls(false);
                        Shoutcastradio_1584017677_842161311c.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1584017677_842161311c.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int seekPosExtra = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1584017677_842161311c.this.seekBar.setProgress(seekPosExtra);
                    Shoutcastradio_1584017677_842161311c.this.setTimeText(TimeFormatter.format(seekPosExtra));
                } else {
                    int seekPosExtra = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1584017677_842161311c.this.setTimeText(TimeFormatter.format(seekPosExtra));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped blanks the title unless the title already shows no_track. For example,
                // title "Song", a stopped service and text "Next" give "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Shoutcastradio_1584017677_842161311c.this.getString(R.string.no_track);
                } else if (Shoutcastradio_1584017677_842161311c.this.audioService != null &&
                        Shoutcastradio_1584017677_842161311c.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Shoutcastradio_1584017677_842161311c.this.statusText != null && !Shoutcastradio_1584017677_842161311c.this.statusText.equals(
                        Shoutcastradio_1584017677_842161311c.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                Shoutcastradio_1584017677_842161311c.this.setTitleText(nowPlaying);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1584017677_842161311c.this.setTitleText(errorMessage);
                }
            }

        }
    }


    /**
     * Play hands this playlist to the service, and pause and stop send the service's actions. Prev
     * and next go to the service only while it plays this list; otherwise they just move this
     * list's current index. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the current index, or at 0 when there is no playlist.
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584017677_842161311c");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moves only the list's current index; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (id == R.id.indicator_shuffle) {
                        // getShuffleMode decides, so a saved choice counts before the playlist's
                        // own mode.
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode
                        // comes from the playlist's field, not from preferences, and is OFF when
                        // there is no playlist.
                        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (mode) {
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
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584017677_842161311c");

        }
    }

    /**
     * The group id names the action, and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 (track info) needs an item, and ringtone also
     * needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id, with the row position as item id. Groups 1-3 go through the
     * permission steps to setRingtone, 4 shares, 6 opens track info, and 11-19 drive downloads,
     * playback and cached files; other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();
            Intent intent;
            switch (group) {
                case 1:
                    // Without write-settings access the settings prompt comes first, and
                    // onActivityResult then resumes in requestStoragePermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(trackItem);
                                // An item with neither title nor uri gives empty text, which falls
                                // back to listening_to with the app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup
                            // for pendingItem.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Download-then-play covers only downloadable items that are not live
                        // streams.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Distinct request codes from RequestCodes.next() keep these
                            // PendingIntents from matching earlier ones built from equal intents.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (p != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1584017677_842161311c_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            // The load intent is wrapped too, and rides along in the play intent
                            // as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Shoutcastradio_1584017677_842161311c_PlaylistManager.buildLoadIntent(this,
                                    "Shoutcastradio_1584017677_842161311c_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri, false, true, pendingPlay);
                                } else {
                                    intent = new Intent(
                                            "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingPlay);
                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584017677_842161311c");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only; sent through the intent, AUTOPLAY is false.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadDefault(trackItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584017677_842161311c");

                    break;
                case 16:
                    // Pause and stop (groups 16 and 17) act only on the row that is current in the
                    // service's matching playlist.
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.matches(p) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.matches(p) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets the stored progress to 0. For the current row of the active playlist,
                    // playback stops first; for any other row the bound cache service is needed.
                    // The list redraws when something changed.
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean changed = false;
                        if (playlist.matches(p) && playlist.isCurrentIndex(position)) {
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
                    // Deletes the cached file directly, or through a DELETE intent when the
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by ", ",
     * then the URL for shareable items. For example, title "T", album "B", year "Y" and no artist
     * give "T (B, Y)". Without a title the URL alone is used. The result goes through the
     * listening_to string, or is "" when there is neither title nor URL.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Parentheses appear only when at least one detail exists. For example, artist "A"
                // and year "Y" give "T (A, Y)", and year alone gives "T (Y)".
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
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri appended after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Sends the user to the system screen to grant WRITE_SETTINGS. cmdId (1 ringtone, 2
     * notification, 3 alarm) and the clicked list position are parked in pendingRequestCode and
     * pendingPosition. onActivityResult with request code 50 resumes from them, and any
     * refusal or cancel resets both to -1.
     */
    private void requestWriteSettingsPermission(int cmdId, int position) {
        pendingRequestCode = cmdId;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive opens the system page; negative and any other button drop the
                        // parked command.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri opens this app's entry on the write-settings
                                // page, and request 50 brings the answer to onActivityResult.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Parks the command, then checks WRITE_EXTERNAL_STORAGE. If granted, setRingtone runs now with
     * the mapped type (for example, cmdId 2 gives TYPE_NOTIFICATION) and the command is cleared.
     * If not, a rationale dialog or the system prompt follows, with cmdId as the request code, and
     * onRequestPermissionsResult finishes the command.
     */
    private void requestStoragePermission(int cmdId, int position) {
        pendingRequestCode = cmdId;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1584017677_842161311c.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, cmdId);
            return;
        }

        switch (cmdId) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;

    }

    /**
     * Both buttons share one listener that tells them apart by which; the cancel listener covers
     * back and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1-3 are the commands from requestStoragePermission, and each uses the parked
     * position once. The parked values are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Runs each time showDialog shows a cached dialog. For 2 it fills the track info view. For 3
     * it starts the lookup for pendingItem, which ends by swapping the progress dialog for dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            releaseTrackInfoRequest();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only if its uri is not the last one that failed; a
                    // known failure shows unknown info at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if (info == null || info == StreamInfo.unknown()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The callback accepts a null result; each field is then null and the
                        // title falls back to the item's.
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        loadTask = null;
                        pendingItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        // An empty string hides this section in releaseTrackInfoRequest.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        if (handler != null) {
                            // The dialog changes are posted to the handler, so they run on its
                            // looper after the callback returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the app's assets through a file descriptor; all
                // other items go to RemoteInfoTask by uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1584017677_842161311c/radio_playlist_149";
                        // The path is folder/uri: folder "f" and uri "a.mp3" give "f/a.mp3". A
                        // null or empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                loadTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is simply removed.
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

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void releaseTrackInfoRequest() {
            // Nothing is filled unless the dialog is showing and its view exists. Each of the five
            // sections shows heading, divider and text when its field is non-empty, and hides all
            // three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description; it is
                        // applied in a later message, after the text change.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                return;
            }
    }

    /**
     * Each dialog is created once and cached until removeDialog. Dialog 2 inflates a fresh
     * trackInfoView, and OK or cancel mark it as no longer showing; dialog 3 is an indeterminate
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup) null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress aborts the lookup and discards dialog 3, so the next
                // showDialog(3) builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
    void cancelTrackInfoTimeout() {
        loadTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it sets them. */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts to the handler the swap from dialog 3 to a
     * filled dialog 2.
     */
    void showTrackInfo(final AudioItem browseItem, final StreamInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(browseItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Shoutcastradio_1584017677_842161311c.this.isNewBadHtml(browseItem.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a live stream. With real info the song title follows the
     * station title after two line separators, as "Station", a blank line, "Song". The second
     * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Without info only title and description are set, and artist, album and year are always
     * emptied.
     */
    private void fillTrackInfo(AudioItem browseItem, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.unknown()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? browseItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : browseItem.title;
            // status 0 picks the offline text and any other value the online text; the listener
            // counts are boxed into the format arguments.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = browseItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = browseItem.description;
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it.
         */
        Shoutcastradio_1584017677_842161311c activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (p != null && activity.cacheService != null) {
                // Queued items are started only while NetworkState reports a connection.
                boolean mobileAccess = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Outside the service's playlist, each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled between items, so a cancel from onStop ends it
                    // after the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A flagged item stays flagged only while its cached file still
                                // exists. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (mobileAccess && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, untouched otherwise.
                            if (isActivePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the flags and DOWNLOADED states are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
