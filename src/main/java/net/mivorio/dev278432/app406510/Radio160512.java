/*
 * Runs a radio list screen: it builds or loads a Playlist, shows it through PlaylistAdapter, and
 * drives AudioService with intents while also binding to it and to AudioCacheService.
 * Radio160512_PlaylistManager loads and expands lists and answers through its static current
 * playlist and local broadcasts, which PlaylistManagerReceiver handles; playback state comes back
 * through AudioServiceReceiver. onStart binds the services and registers the receivers, and onStop
 * saves the list, unbinds and unregisters. Pending autoplay is taken up by whichever of
 * onServiceConnected or refreshList first has both a playlist and a service. Context menu actions
 * fetch track info, share, manage the cache and set sounds after permission steps.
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

public class Radio160512 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable returns its isReachable
     * answer for the key "material".
     */
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch background. onToolbarSwatchReady stores it only when the
     * swatch value is not -1, and it paints the music controls strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as "StatusText" and reapplied in onCreate. The Stopped and now-playing handlers
     * compare it with the no_track string before they blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy, so it
     * can still point at the service after onStop unbinds. The bound flags, not this field, record
     * whether the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound follows the cache connection callbacks. cacheBindRequested holds the return value
     * of bindService, so onStop unbinds only when the bind was accepted and onStart binds at most
     * once per start and stop cycle.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache entries in the background; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2. prepareTrackInfoDialog fills its
     * children, and onSaveInstanceState reads the live scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These fields hold what dialog 2 shows. showTrackInfo writes them and prepareTrackInfoDialog
     * reads them. onSaveInstanceState and onCreate carry them across recreation under matching
     * TrackInfo keys. trackInfoScrollY is the scroll offset of the description in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. A non-null value is
     * saved as "GettingTrackInfo", and a restored value makes onCreate treat track info as in
     * progress. showTrackInfo, clearTrackInfo, the progress cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch that onPrepareDialog started. It is cancelled with interruption when
     * dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a write from any thread is visible to later reads. isNewBadHtml compares a uri
     * with it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track type and file arrays as expandable. It
     * picks the load path in onCreate, makes onStop save the playlist file and lets onRestart
     * reload or re-expand the list. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not start from a notification. The first autoplay
     * attempt in onServiceConnected or refreshList clears it, so the start-of-list autoplay is
     * tried at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu replays it once it has found the refresh item. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be showing; its OK button and its cancel clear it. When set at
     * creation, onCreate asks for a playlist load with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's result.
     */
    private Playlist playlist;
    private RemoteInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId. The share actions pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * The sound request that waits on a permission: the code 1, 2 or 3 (ringtone, notification,
     * alarm) and the playlist index. -1 in either means nothing is waiting. The permission and
     * settings handlers reset both once they finish with them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast creates it once and reuses it, setting new text on it for each message.
     */
    private Toast toast = null;
    /**
     * The starting value stays when applyToolbarColor gets -1 and the toolbar_theme attribute does
     * not resolve. Otherwise applyToolbarColor overwrites defaultToolbarColor, which tints the
     * player controls, and derives themeColor from it.
     */
    private int defaultToolbarColor = -536870913;
    private int themeColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks. bindRequested marks a bind already
     * issued, so onStart and playTrack do not bind twice while a connection is pending. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and handlers for groups 1 to 4. With these
     * starting values only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * The blinker's runnable flips it on each run, so the elapsed-time label alternates between
     * visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so the work showTrackInfo and
     * onPrepareDialog post through it runs there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means none. When set it wins over autoPlayOnStart, and it goes back to -1 after
     * one attempt.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // On connect, in this order: record the service, refresh the controls, resume the blink
        // for a paused player, reconcile the service's playlist with ours, then try any pending
        // autoplay. The reconcile step comes first so that autoplay compares against the list the
        // service now holds.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService. The
            // null checks that follow cover a null result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused player on this screen's list shows a blinking elapsed time, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our field, so the activity
                // and the service share one Playlist object and its current index. A non-empty
                // list that does not match is left alone, and playback of that other list goes on.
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
                    // An absent or empty service list is given ours, with setAutoPlay(false).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Autoplay may start only when the player is stopped, or paused on a different
                // list. For example, reopening the screen while the service is paused on this same
                // list gives false, so the paused track is not restarted.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A requested track index wins over the start-of-list autoplay and clears both
                // requests even when mayPlay is false, so refreshList does not try either again.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // With no track index, a fresh launch plays index 0.
                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference and bindRequested stays
            // true, so onStart does not bind again until onStop has unbound and reset the flags.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is pointed at "audio_cache.dat" before loadFileIfAvailable is called
            // with this screen's cache file name.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio160512_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops trackInfoLoader.
            trackInfoLoader = null;
        }
    };
    /**
     * The blinker's runnable toggles the elapsed-time label on each run. blinkState starts false,
     * so the first run hides the label; stopBlinking makes it visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Ticks the elapsed time once a second and reschedules itself only while the service reports
     * playing, so the chain ends by itself after a pause or stop. updatePlayerUi starts it. It
     * posts through the seek bar once one has been found, and through the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int pos;
            if (seekBar != null) {
                pos = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00, while the bar receives the
                // raw value in both cases.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the label is updated, and the next tick is posted on the
                // label itself.
                pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the text as title, then optional details in parentheses, then the uri when the item
     * allows sharing it. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", and album "B" alone gives "Song (B)". An empty title falls back to the uri alone,
     * and with neither the result is "".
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
                // Details are joined with ", " in artist, album, year order, and empty parts are
                // skipped; with no details the title stands alone without parentheses.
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
                // A remote item gets its uri after a space, so "Song (A)" becomes "Song (A) "
                // followed by the uri; a local item gives the formatted title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the uri alone is used, for remote and local items alike; a null or
                // empty uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. The empty result lets
        // callers put in the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the track at position as the sound of type requestCode once WRITE_EXTERNAL_STORAGE is
     * held. It records the pair first so that later callbacks can finish the job. Without the
     * permission it either shows the rationale dialog or asks the system directly, and
     * onRequestPermissionsResult then receives the same code, 1 to 3. onActivityResult also calls
     * it after the write-settings screen.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        // When granted, the sound is set at once and the
        // pending pair is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every path except positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio160512.this.pendingRequestCode = -1;
                                Radio160512.this.pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed back, so onRequestPermissionsResult
                                // can map it to a sound type and use the stored position.
                                ActivityCompat.requestPermissions(Radio160512.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio160512.this.pendingRequestCode);
                                break;
                            default:
                                Radio160512.this.pendingRequestCode = -1;
                                Radio160512.this.pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio160512.this.pendingRequestCode = -1;
                        Radio160512.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // code sets nothing, and the pair is cleared in every case.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Radio160512_PlaylistManager to load "Radio160512_playlist.json", with maxAge as
     * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0 while
     * track info is shown or being fetched. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and on the latter the receiver expands the list from resources.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.action.LOAD", null, this, Radio160512_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio160512_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener handles a dismissal by back press or an outside touch, so every way out of
     * the dialog reaches one of the two.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows stream info for item; onPrepareDialog passes StreamInfo.unknown() when it skips the
     * fetch. The pending fetch is cleared at once. Then, on the handler's thread, the code closes
     * progress dialog 3, fills the trackInfo fields and opens dialog 2, which
     * prepareTrackInfoDialog fills. Artist, album and year are always emptied here, so their rows
     * are hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio160512.this.removeDialog(3);
                    String shoutcastText;
                    // A null info, or the very instance that StreamInfo.unknown() returns
                    // (compared by reference), shows only the item title and no station section.
                    if (info != null && info != StreamInfo.unknown()) {
                        String separator = System.getProperty("line.separator");
                        // A known song title goes two line separators below the station title:
                        // "Station", a blank line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            Radio160512.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio160512.this.trackInfoTitle = item.title;
                        }

                        int statusRes;
                        // A non-zero status reads as online and zero as offline. The listener,
                        // peak, maximum and bitrate lines follow, one per line separator.
                        if (info.status != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }

                        shoutcastText = new StringBuilder()
                                .append(Radio160512.this.getString(statusRes)).append(separator)
                                .append(Radio160512.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                                .append(Radio160512.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                                .append(Radio160512.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                                .append(Radio160512.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        Radio160512.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio160512.this.trackInfoShoutcast = shoutcastText;
                    Radio160512.this.trackInfoArtist = "";
                    Radio160512.this.trackInfoAlbum = "";
                    Radio160512.this.trackInfoYear = "";
                    Radio160512.this.trackInfoDescription = item.description;
                    // Each new result starts the description at the top, replacing any restored
                    // offset.
                    Radio160512.this.trackInfoScrollY = 0;
                    Radio160512.this.showingTrackInfo = true;
                    Radio160512.this.showDialog(2);
                    Radio160512.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first, so a later state save does not carry it. */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /** A new dialog starts scrolled to the top, as showTrackInfo does. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, which may be the same object
     * after onServiceConnected adopts it. The mode's name is stored under PLAYLIST_MODE with a
     * synchronous commit, and message is toasted if non-empty. getPlayMode reads that preference
     * first, so the choice also sets the mode of lists loaded later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat counterpart of setPlaylistMode. The service gets the mode through setRepeatMode
     * and our playlist gets it directly. The name is stored under REPEAT_MODE, and the playlist
     * receiver applies it to each loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this screen's
     * list. Each button is looked up lazily while still unset.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml. onPrepareDialog fetches live stream info
     * only when this holds; an equal or null uri shows the dialog with unknown info instead.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks for a file at the
     * service's cached path. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The first step of a sound request when Settings.System.canWrite is false. It stores the
     * pair, explains, and on OK opens the system MANAGE_WRITE_SETTINGS screen for this package
     * with request code 50. onActivityResult then checks the setting again and goes on through
     * requestRingtonePermission, which handles the storage permission next.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio160512.this.pendingRequestCode = -1;
                        Radio160512.this.pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio160512.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio160512.this.pendingRequestCode = -1;
                        Radio160512.this.pendingTrackPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio160512.this.pendingRequestCode = -1;
                Radio160512.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its current track.
     * Callers assign the new list to playlist first, so the equality test is against the new list.
     * When the service holds a list that is not equal to it but matches it, the new list takes the
     * service's current index. A service list that does not match makes the method return with the
     * service untouched. The playback state is copied before the new list is set.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item, then by uri; a track at index 3 before the reload and at index 5 after
                    // it gives 5. An index that is invalid for the new list leaves its index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * The label is found on first use and kept; onStop clears the title view and the seek bar but
     * not this one.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Colours the player controls. A color of -1 asks for the text colour of the theme in the
     * toolbar_theme attribute; if that attribute does not resolve, the previous
     * defaultToolbarColor stays. themeColor then becomes the theme's accent, derived from it.
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.defaultToolbarColor = color;
            }
        } else {
            this.defaultToolbarColor = color;
        }

        this.themeColor = this.defaultToolbarColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.defaultToolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the chosen one.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultToolbarColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultToolbarColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live, and for TYPE_RINGTONE that there is phone service.
     * Each failure shows a long toast naming the problem. On success SetRingtoneService receives
     * the item, the playlist folder and the type, and it answers with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null) {
                AudioItem selectedTrack;
                if (currentPlaylist.isValidIndex(index)) {
                    selectedTrack = currentPlaylist.getItem(index);
                } else {
                    selectedTrack = null;
                }
                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasTelephonyService = hasPhoneService();
                    // Notification and alarm sounds skip the phone check. For example, a device
                    // whose phone type is PHONE_TYPE_NONE can take an alarm sound, but asking for
                    // a ringtone gives the unable_to_set_ringtone_on_wifi toast.
                    if (hasTelephonyService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is updated before the view lookup, so onSaveInstanceState keeps the text even
     * when the view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Moves our playlist to index. Only when the adapter has an item there and a service is
     * attached does it hand the list to the service and send the play action with TRACK_INDEX.
     * recyclerView must be set, since it is dereferenced without a check.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi, which sets the title only while
            // this field is null, fetch the new now-playing text.
            this.trackTitleView = null;
            // Until the connection is up there is no UI refresh here. onServiceConnected calls
            // updatePlayerUi once binding completes.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names. Any other value, 3 included, throws
     * IllegalArgumentException. setAsRingtone passes only those three constants.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * Lowercases the type name, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources. A bare playlist with this folder, the current shuffle
     * mode, repeat off and the class name as id becomes the manager's current playlist before the
     * EXPAND intent goes out with the four track arrays and the save-after-expanding flag. The
     * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
     * spinner shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio160512_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio160512/radio_playlist_118";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio160512_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160512_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160512_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160512_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160512_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio160512_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * returns to the saved scroll position and tries a pending autoplay by the same rules as
     * onServiceConnected. Without both a playlist and a service the requests are kept for
     * onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio160512));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No start-of-list request: return without touching the flags.
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat choices; the list position uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then our playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the stored REPEAT_MODE name as a mode, or OFF, and the same valueOf rule applies.
     * Unlike getPlayMode it does not ask the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the stored listIndex, or to the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (no fully visible row) turned into
     * 0. With a playlist it also stores the playback state name and the current index.
     * restoreScrollPosition reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Does nothing until the time label has been found. Otherwise it stops the blinker and makes
     * the label visible, since blinking may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The seek bar is looked up here. onStop clears it, so it is found again on the next call.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Whether the service holds a list that matches ours. Most UI updates and the audio receiver
     * check this, so broadcasts about another screen's list leave this screen alone.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); on earlier versions true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as having phone service;
     * only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is Environment's MEDIA_MOUNTED state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it records the request in
     * refreshPending, and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.refreshPending = pending;
    }

    /**
     * Collapses the action view and drops any pending request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshPending = false;
    }

    /**
     * Brings the controls in line with the service, but only while it holds this screen's list.
     * The title is fetched only while trackTitleView is null. Then the elapsed time is shown, the
     * one-second ticker is restarted on the time label while playing, and play or pause is shown.
     */
    private void updatePlayerUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing the pending ticks first keeps a single progressUpdater chain on the
                    // label when this runs repeatedly.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Makes our playlist the manager's current one, then asks the manager to save the JSON file;
     * the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.action.SAVE", null, this, Radio160512_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio160512_playlist.json");
        Radio160512_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio160512");
        }
    }

    /**
     * Builds the long-press menu. Every entry carries the row position as its item id and the
     * action as its group id, and onContextItemSelected decodes both. Group 6 (track info) needs a
     * non-null item. Groups 1 to 4 follow the allowed flags, and the ringtone entry also needs
     * phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio160512_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50). The outcome is read from
     * canWriteSettings, not from resultCode. If writing is now allowed and a request is waiting,
     * it goes on at the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks on the player controls. Play, pause and stop need an attached service. Prev
     * and next drive the service when it holds our list; otherwise they only move our playlist's
     * cursor and redraw. Shuffle and repeat change modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the service our list and sends its play action with our current
                    // index, or 0 without a playlist, and the music stream as player type.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio160512");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, reading the current
                // mode from our playlist; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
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
     * Decodes the context menu: the item id is the playlist position and the group id is the
     * action. An item id of -1 goes to super, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is kept in pendingTrackItem and progress dialog 3 opens;
        // onPrepareDialog starts the fetch, which ends in dialog 2.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries check write-settings access first and storage permission second, so a
            // request may pass through both the settings screen and the permission prompt before
            // setAsRingtone runs.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the formatted item text as plain text, or the listening_to text with the app
            // name when that text is empty.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. A PLAY intent for AudioService carries the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. It is wrapped in a PendingIntent and given to the cache service as its
            // autoplay intent. Fresh codes from RequestCodes.next keep separate requests from
            // matching one existing PendingIntent, since extras are ignored when PendingIntents
            // are matched.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio160512_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio160512_PlaylistManager.createLoadIntent(this, "Radio160512_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts it.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio160512");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playback; live streams and items that are not downloadable are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; without one the request is ignored.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio160512");
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the stored progress to 0. The current row of the service's list is also
            // stopped, while other rows only need a bound cache service. The list redraws when
            // anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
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
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in order: controls stub, buttons, list, restored state, launch extras,
     * then the playlist. While the playlist manager is loading or expanding, its broadcast
     * supplies the list. An expandable list is loaded from the saved JSON. Otherwise the list is
     * built from the resource arrays at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio160512_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from radio_controls rather than
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout set by setContentView must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was in progress, which counts as showing track info
            // when the load's max age is chosen.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Launch extras are read only on a fresh creation, so recreation does not repeat an
            // autoplay.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Start-of-list autoplay applies only to a fresh launch that did not come from a
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is busy no new load starts. A fresh creation only works out
        // expandability, and an expansion in progress shows the spinner.
        if (Radio160512_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio160512_track_types, R.array.Radio160512_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio160512_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio160512_track_types, R.array.Radio160512_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // The load accepts a file up to a day old, or uses 0 while track info is shown or
                // being fetched.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.startPlaylistLoad(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the current shuffle mode and repeat off, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio160512/radio_playlist_118";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio160512_track_files,
                        R.array.Radio160512_track_titles, R.array.Radio160512_track_descriptions,
                        R.array.Radio160512_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }

        // The volume keys adjust music playback on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress for the fetch; other
     * ids go to super. Each is kept and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing track info by OK or by cancel clears the flag, so
                        // onSaveInstanceState records the dialog as closed.
                        Radio160512.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio160512.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // When a fetch is running, cancelling the progress stops it with
                        // interruption and removes dialog 3, so a later showDialog(3) builds it
                        // anew.
                        if (Radio160512.this.pendingTask != null) {
                            Radio160512.this.pendingTask.cancel(true);
                            Radio160512.this.pendingTask = null;
                            Radio160512.this.pendingTrackItem = null;
                            Radio160512.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item stays
     * only when needRefresh holds, and a pending spinner is then replayed; otherwise the item is
     * forgotten and removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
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

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels any fetch, stops the blinker and drops the service reference before the framework
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Unhandled items reach super, and so do the shuffle items, which
     * leave handled false after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList, which runs when the expanded
                // list arrives, restores it.
                this.savePlaylistPosition();
                this.refreshPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio160512");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text unless it is the no_track
                // string, and adds the uri of a remote current item. With no loaded track it
                // formats our playlist's current item. An empty result falls back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so refreshList restores the latest one.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
            // There is nothing to fill unless the dialog is flagged as showing and its view was
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            // Each section follows one rule: non-empty text shows the heading, the divider line
            // and the text, while null or empty text hides all three.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The stored scroll offset is applied only here, so it takes effect only when
                    // there is a description.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll offset once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio160512.this.trackInfoScrollY);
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

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. For dialog 3 the fetch for pendingTrackItem
     * starts here. Live streams use StreamInfoTask when isNewBadHtml allows, and otherwise show
     * unknown info. Assets use AssetInfoTask on the asset file, and anything else uses
     * RemoteInfoTask on the uri. Each task is kept in pendingTask for cancelling.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new Radio160512StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.unknown());
                    return;
                }

                this.pendingTrackItem = item;
                TrackInfoCallback listener = new Radio160512TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;
                    try {
                        String uri = item.uri;
                        // The asset path is folder/uri. The default folder is used without a
                        // playlist, and an empty folder gives the bare uri; folder
                        // "Radio160512/radio_playlist_118" and uri "a.mp3" give
                        // "Radio160512/radio_playlist_118/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : "Radio160512/radio_playlist_118";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the fetch, and dialog 3 is removed
                        // through the handler rather than from inside this callback.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio160512.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed through the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio160512.this.removeDialog(3);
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
     * Completes a storage permission request from requestRingtonePermission, using the stored
     * position. An empty grantResults, as after an interrupted prompt, sets nothing. The pair is
     * cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Codes 1, 2 and 3 map to sound types 1, 2
                // and 4, as in requestRingtonePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Only for expandable lists: refreshes the ad, then re-expands if the manager status is
     * EXPANDED, or reloads with a one-day max age if it is SAVED. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio160512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads. The scroll offset is read from the live dialog only
     * while it shows; otherwise no TrackInfoScrollY is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference and binds AudioService with its START action unless a bind
     * is live or pending. It binds the cache service once and registers the three local receivers,
     * each only if not already registered. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        boolean needsBind;
        if (!this.serviceBound && !this.bindRequested) {
            needsBind = true;
        } else {
            needsBind = false;
        }

        if (needsBind) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The return value of bindService is kept, so a refused bind is tried again on the
            // next start.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs even before the connection arrives, using any service reference left from an
        // earlier start.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services and unregisters the receivers. It also drops the cached
     * views so they are found again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio160512_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls strip as it is. The text colour, -1 included, goes to
     * applyToolbarColor, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's answers to this screen's load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachService = true;
            // Loaded: first decides, against the previous list, whether the service may take the
            // new one. It may when the service is attached and holds no list or a matching one.
            // The loaded list is then synced with the service, shown, saved back to the JSON file
            // and, if allowed, attached.
            if ("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio160512.this.audioService == null
                        || Radio160512.this.audioService.getPlaylist() != null && !Radio160512.this.audioService.getPlaylist().matches(Radio160512.this.playlist)) {
                    attachService = false;
                }

                // A loaded list always starts with the stored repeat mode and the current shuffle
                // mode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Radio160512.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio160512.this.getPlayMode();
                Playlist loaded = Radio160512_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio160512.this.playlist = loaded;
                    Radio160512.this.playlist.repeatMode = repeatMode;
                    Radio160512.this.playlist.shuffleMode = shuffleMode;
                    Radio160512.this.syncPlaylistWithService(Radio160512.this.playlist);
                    Radio160512.this.refreshList();
                    Radio160512.this.savePlaylistFile();
                    if (attachService) {
                        Radio160512.this.audioService.setPlaylist(Radio160512.this.playlist);
                        Radio160512.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    Radio160512.this.updatePlayerUi();
                    if (Radio160512.this.audioService != null && Radio160512.this.isPlayingPlaylist()
                            && Radio160512.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio160512.this.startBlinking();
                    }
                }
                return;
            }
            // Not loaded: the list is rebuilt from resources through an expansion.
            if ("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio160512.this.refreshPlaylist();
                return;
            }
            // Expanded: handled like a load but without saving, since the expansion request
            // carried SAVE_AFTER_EXPANDING. The spinner is hidden even when no list arrived.
            if ("net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio160512.this.audioService == null
                        || Radio160512.this.audioService.getPlaylist() != null && !Radio160512.this.audioService.getPlaylist().matches(Radio160512.this.playlist)) {
                    attachService = false;
                }

                Playlist.RepeatMode repeatMode = Radio160512.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio160512.this.getPlayMode();
                Playlist expanded = Radio160512_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio160512.this.playlist = expanded;
                    Radio160512.this.playlist.repeatMode = repeatMode;
                    Radio160512.this.playlist.shuffleMode = shuffleMode;
                    Radio160512.this.syncPlaylistWithService(Radio160512.this.playlist);
                    Radio160512.this.refreshList();
                    if (attachService) {
                        Radio160512.this.audioService.setPlaylist(Radio160512.this.playlist);
                        Radio160512.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                Radio160512.this.hideRefreshSpinner();
                return;
            }
            // Only ERROR reaches this block. Its STATUS extra must name a PlaylistStatus constant,
            // and ERROR_EXPANDING hides the spinner.
            if (!"net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio160512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio160512.this.hideRefreshSpinner();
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
     * Reflects AudioService broadcasts in the controls and ignores every one of them unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio160512.this.isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed time.
                    case Preparing:
                        if (Radio160512.this.audioService != null) {
                            Radio160512.this.setTrackTitle(Radio160512.this.audioService.getNowPlayingText());
                        }

                        Radio160512.this.updatePlayButtons(true);
                        Radio160512.this.stopBlinking();
                        if (Radio160512.this.seekBar != null) {
                            Radio160512.this.seekBar.setProgress(0);
                        }

                        Radio160512.this.setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        Radio160512.this.resetProgress();
                        Radio160512.this.updatePlayButtons(false);
                        Radio160512.this.stopBlinking();
                        if (Radio160512.this.statusText != null
                                && !Radio160512.this.statusText.equals(Radio160512.this.getString(R.string.no_track))) {
                            Radio160512.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlayerUi, which restarts the one-second ticker.
                    case Playing:
                        Radio160512.this.updatePlayerUi();
                        Radio160512.this.updatePlayButtons(true);
                        Radio160512.this.stopBlinking();
                        break;
                    case Paused:
                        Radio160512.this.updatePlayButtons(false);
                        Radio160512.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = Radio160512.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0 when absent.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio160512.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio160512.this.seekBar.setProgress(position);
                    Radio160512.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                Radio160512.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the player is
            // stopped and the title does not read no_track.
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio160512.this.audioService != null
                            && Radio160512.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio160512.this.statusText != null
                            && !Radio160512.this.statusText.equals(Radio160512.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio160512.this.getString(R.string.no_track);
                }

                Radio160512.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR gets here; its message, when present, replaces the title.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio160512.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * doInBackground runs on a worker thread against the activity's fields, so the activity field
     * must be set before execute. onStop cancels the task through cacheTask, and the loops check
     * isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160512 activity;

        // Brings the cache state of each playlist entry in line with the files on disk and the player state
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Storage and network are checked once per run, so changes during the loop are not
                // seen until the next run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the lists differ, isCurrent is tested against AudioItem.empty(), and
                    // the status block at the end is skipped because samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // item without the flag gains it if its file exists, and otherwise
                                // goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item that is downloadable and not live starts
                                // downloading while a network is up. A PLAYING or STREAMING mark
                                // on any item other than the current item of the service's list
                                // becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player. A player that is neither playing nor paused leaves it as
                            // it is, and the loop moves on to the next item.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and each tracked item that
                    // needed a change marks the result as changed.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run was not cancelled, found changes, and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
