/*
 * Shows a fixed radio playlist in a list, drives playback through a bound AudioService and tracks
 * downloaded copies through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Radio91512_PlaylistManager to load or expand it, and the manager's
 * answers come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them in
 * turn. When the player connects, onServiceConnected reconciles the activity's playlist with the
 * service's and may start one automatic play, after which AudioServiceReceiver keeps the title,
 * time, buttons and blinking in step with the player. Ringtone, notification and alarm requests
 * carry pendingRequestCode and pendingItemIndex across the write-settings screen and the storage
 * permission prompt, while the trackInfo fields carry the info dialog's contents across fetches
 * and recreation.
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

public class Radio91512 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar background colour from onToolbarSwatchReady; it is also painted on the music
     * controls bar, and it is only replaced when a real colour (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared with R.string.no_track to decide whether a
     * stop or new now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected and nulled in onDestroy;
     * onServiceDisconnected only clears serviceBound and leaves this reference in place, so nearly
     * every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, so repeated starts never register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the result of bindService for the cache service; onStop unbinds only when it is true,
     * so a bind the system refused is never unbound.
     */
    private boolean cacheBindRequested;
    /**
     * Cache service from the binder; many context-menu actions fall back to sending an intent to
     * AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, following the same
     * null-means-unregistered rule as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the three local receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); updateTrackInfoDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: read from the live scrollview in onSaveInstanceState,
     * restored from the bundle in onCreate, set back to 0 whenever new info is shown, and
     * reapplied by updateTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog 2 contents; fillTrackInfo sets them,
     * onSaveInstanceState stores each under its own key and onCreate reads them back, so an open
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a pending fetch when choosing
     * the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream whose status page could not be read; isNewHtml returns false
     * for that address so onPrepareDialog skips the fetch and shows unknown info instead. Saved
     * and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it selects
     * loadPlaylist over an in-place build in onCreate, and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification;
     * onServiceConnected or updateAdapter clears it once both the playlist and the service are
     * present, whether or not playback was started.
     */
    private boolean autoPlayOnStart;
    private boolean retained;
    /**
     * List of tracks; onCreate assigns it before anything else reads it, and updateAdapter
     * installs or refreshes its PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null when the menu has not been built yet or
     * needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner requested before refreshItem existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; the dialog's OK button and cancel clear it, and onCreate
     * restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; it may differ from the service's, and Playlist.matches between
     * the two decides whether controls talk to the service or only move the local selection.
     */
    private Playlist playlist;
    private CacheSession pendingCache;
    /**
     * Lazily looked-up views; onStop nulls titleView and progressBar so the next use finds them
     * again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate fills it from AppUtils.getAppNameResId, and the share paths pass it
     * to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Request code waiting for a permission or settings answer, -1 for none; 1, 2 and 3 mean
     * ringtone, notification sound and alarm. pendingItemIndex holds the playlist position it
     * applies to, and both are cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one already showing instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colours set by applyThemeColor: controlColor tints the controls, activeColor is derived from
     * the toolbar theme's accent with controlColor as fallback.
     */
    private int controlColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * clears both, so only one bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability flags; each gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the time blink, flipped on every Blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * used to run dialog changes after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play on first launch, from the "AutoPlayTrack" extra; -1 for none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection: adopts the service, refreshes the display, reconciles playlists and
     * performs at most one automatic play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service comes from the binder's serviceRef; the checks that follow allow for it
            // being null.
            Radio91512.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio91512.this.serviceBound = true;
            isLiveRadio();
            Radio91512.this.updateNowPlaying();
            // A service paused on this playlist makes the elapsed time blink right away, as the
            // Paused broadcast would.
            if (Radio91512.this.audioService != null && Radio91512.this.isPlaylistActive()
                    && Radio91512.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio91512.this.startBlinking();
            }
            // With a non-empty service playlist that matches ours, the service's copy is adopted
            // (keeping its current track and state) and handed to the adapter; with a null or
            // empty one, ours is handed to the service. A non-empty, non-matching service playlist
            // leaves both untouched.
            if (Radio91512.this.playlist != null && Radio91512.this.audioService != null) {
                Playlist newPlaylist = Radio91512.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Radio91512.this.playlist.matches(newPlaylist)) {
                        Radio91512.this.playlist = newPlaylist;
                        Radio91512.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio91512.this.audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio91512.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio91512.this.audioService.setPlaylist(Radio91512.this.playlist);
                    Radio91512.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio91512.this.audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // && binds tighter than ||, so idle means stopped, or paused on another playlist.
                // Example: paused on our playlist gives false || (true && false) = false, so no
                // automatic play interrupts it; paused on a different list gives true.
                boolean idle = Radio91512.this.audioService.isStopped() || Radio91512.this.audioService.isPaused() && !Radio91512.this.playlist.matches(Radio91512.this.audioService.getPlaylist());
                // An explicit AutoPlayTrack wins over the plain start flag; both are cleared so
                // automatic play happens once, and the early return skips the autoPlayOnStart
                // branch.
                if (Radio91512.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio91512.this.playTrack(Radio91512.this.autoPlayTrack);
                    }
                    Radio91512.this.autoPlayTrack = -1;
                    Radio91512.this.autoPlayOnStart = false;
                    return;
                }
                // Plain launch: start from the first track only when the player is idle, then
                // clear the flag either way.
                if (Radio91512.this.autoPlayOnStart) {
                    if (idle) {
                        Radio91512.this.playTrack(0);
                    }
                    Radio91512.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            Radio91512.this.serviceBound = false;
        }
    };

    /**
     * Cache connection: once connected the service is pointed at its cache files; disconnect drops
     * the pending cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            Radio91512.this.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Radio91512.this.cacheBound = true;
            // The current file is switched before this activity's own file is loaded, and the load
            // only happens if that file is available.
            Radio91512.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio91512.this.cacheService.loadFileIfAvailable("Radio91512_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here; onStop clears it when it unbinds.
            Radio91512.this.cacheBound = false;
            Radio91512.this.pendingCache = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; startBlinking and
     * stopBlinking drive the Blinker, and stopBlinking and onStop leave the view visible
     * afterwards.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio91512.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Trace: with blinkVisible false the view is hidden and the flag becomes true, so
                // the next tick shows it again.
                if (Radio91512.this.blinkVisible) {
                    textView = Radio91512.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Radio91512.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio91512.this.blinkVisible = !Radio91512.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays: each run shows the position and posts itself
     * again after 1000 ms only if the service still reports playing, so a stop or pause ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio91512.this.audioService != null) {
                if (Radio91512.this.progressBar != null) {
                    int position = Radio91512.this.audioService.getPosition();
                    // A position of -1 means none is known, shown as "0:00".
                    if (position != -1) {
                        Radio91512.this.progressBar.setProgress(position);
                        Radio91512.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio91512.this.progressBar.setProgress(position);
                        Radio91512.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduled on the seek bar when there is one; otherwise the loop below runs
                    // on currentTimeView.
                    if (Radio91512.this.audioService.isPlaying()) {
                        Radio91512.this.progressBar.postDelayed(Radio91512.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                isLiveRadio();
                int position = Radio91512.this.audioService.getPosition();
                if (position != -1) {
                    Radio91512.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio91512.this.setCurrentTimeText("0:00");
                }
                if (Radio91512.this.audioService.isPlaying()) {
                    Radio91512.this.currentTimeView.postDelayed(Radio91512.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed answers for this screen: not seekable, a live radio, showing now-playing text, and
     * without caching.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Stored repeat mode from the player preferences, OFF when none is stored; the stored name
     * must be a RepeatMode constant for valueOf to accept it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the now-playing line from an item's tags. Title "Song", album "A", artist "B" and
     * year "1999" give "Song (A, B, 1999)"; with only a year the result is "Song (1999)". A
     * non-empty result is wrapped in R.string.listening_to; a null item gives "".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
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
                    // Album, artist and year are joined with ", " in that order, skipping the
                    // absent ones.
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items get their uri appended after a space: title "Song" and uri "u" give
                // "Song u".
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title only the uri is shown, whether the item is remote or local.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Both share paths fall back to the app name when this returns "".
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Runs a pending ringtone, notification or alarm request once external storage may be written;
     * it stores the request first so every answer path below can find it.
     */
    private void setSoundAfterPermission(int pendingRequestCode, int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // Without the storage permission the request is parked: either a rationale dialog or a
        // direct system prompt, and onRequestPermissionsResult finishes it using
        // pendingRequestCode as the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Every answer except positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio91512.this.pendingRequestCode = -1;
                                Radio91512.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending values stay set here, because
                                // onRequestPermissionsResult reads pendingItemIndex when the
                                // answer comes back.
                                ActivityCompat.requestPermissions(Radio91512.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio91512.this.pendingRequestCode);
                                return;
                            default:
                                Radio91512.this.pendingRequestCode = -1;
                                Radio91512.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio91512.this.pendingRequestCode = -1;
                        Radio91512.this.pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                return;
            }
        }
        // Permission already held: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; any other code does nothing before the pending state is cleared.
        if (pendingRequestCode == 1) {
            setItemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        } else if (pendingRequestCode == 2) {
            setItemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        } else if (pendingRequestCode == 3) {
            setItemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgePlaylist milliseconds; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver, which expands the resources again in the second case.
     */
    private void loadPlaylist(long maxAgePlaylist) {
        Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.LOAD", null, this,
                Radio91512_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91512_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylist);
        startService(playlistIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * touches go to cancelListener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends the fetch and posts the dialog change, so it runs on the handler's thread after the
     * caller returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog and runs
                    // onPrepareDialog again.
                    Radio91512.this.removeDialog(3);
                    Radio91512.this.fillTrackInfo(item, info);
                    Radio91512.this.trackInfoScrollY = 0;
                    Radio91512.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the view from the fields
                    // just set.
                    Radio91512.this.showDialog(2);
                    Radio91512.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first. */
    void buildTrackInfoDialog() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void initTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and stores it under
     * "PLAYLIST_MODE", which getShuffleMode reads first; the toast appears only for a non-empty
     * message, so menu choices (which pass null) stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and it
     * is stored under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * StreamInfo.unknown() is compared by identity, and null or empty info leaves only the title and
     * description. Artist, album and year are always cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String state;
        if (info != null && info != StreamInfo.unknown()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line: item "Station"
            // and song "Tune" give "Station", an empty line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status block lists online or offline (any non-zero status counts as online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            state = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            state = "";
        }
        this.trackInfoShoutcast = state;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows pause only when playing and the service is on this playlist; in every other case play
     * is shown, so the buttons never both appear once both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show;
        if (playing && isPlaylistActive()) {
            show = true;
        } else {
            show = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri and for the address that last failed, which makes onPrepareDialog skip
     * a repeated status fetch for that stream.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cached path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; it
     * returns through onActivityResult with request code 50, which resumes or drops the stored
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio91512.this.pendingRequestCode = -1;
                        Radio91512.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio91512.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio91512.this.pendingRequestCode = -1;
                        Radio91512.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio91512.this.pendingRequestCode = -1;
                Radio91512.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and then only has
     * its text replaced.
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

    // Hands the freshly loaded playlist to the audio service, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // With no service playlist the new one is handed over directly below, without any
                // state copy.
                Playlist.prepare();
                // When the service's playlist is ours, only the playback state is copied
                // below and the new list is handed over as it is.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    // A foreign service playlist that does not match the new one is left alone,
                    // and nothing is handed over.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if it still points at the item the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. Example: old index 2 now holds another track, the
                    // playing track is found at 5, so 5 becomes current.
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldTrack = this.audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The service's playback state travels with the new playlist so the display keeps
                // showing it as playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * With -1 the control colour is the toolbar theme's text colour (left unchanged when the theme
     * attribute is missing); any other value is used directly. Play, pause, stop, the title and
     * the time are then tinted with it.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = accentColor;
        }
        activeColor = controlColor;

        // activeColor starts as controlColor and becomes the theme's accent when the toolbar theme
        // resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView viewById = (ImageView) findViewById(R.id.play);
        if (viewById != null) {
            viewById.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        viewById = (ImageView) findViewById(R.id.pause);
        if (viewById != null) {
            viewById.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid position, not a live
     * stream, and telephony for ringtones; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setItemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device with phone type NONE cannot take a ringtone, but notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and keeps it; does nothing while the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally, then, if the adapter has that item and the service is known,
     * hands the playlist over with auto-play off and sends the play action with the index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing titleView makes updateNowPlaying take the title from the service, since it
            // only writes the title when titleView is null.
            this.titleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the display.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
     * text.
     */
    private void setTrackTitle(String newText) {
        this.statusText = newText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(newText);
        }
    }

    /**
     * Callers only pass the three types listed; any other throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a new automatic playlist without tracks as the manager's current one, then asks
     * the manager to expand the resource arrays into it and save the result to the same JSON file;
     * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91512_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio91512/radio_playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio91512_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91512_track_files);
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91512_track_titles);
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91512_track_descriptions);
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91512_track_types);
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91512_playlist.json");
        refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshSpinner();
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, then restores the
     * list position and attempts the one automatic play.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio91512));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // Automatic play needs both the playlist and the service, so whichever of playlist arrival
        // and service connection comes second performs it, with the same idle rule as
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePl = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePl) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No launch request pending: the flag stays false and nothing more is done.
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePl = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePl) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the start flag is consumed even when an
            // AutoPlayTrack was used.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * One preference file under a fixed name holds the shuffle and repeat modes; list position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: stored "PLAYLIST_MODE", then the activity's playlist, then the service's mode,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the position saveListState stored, or the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (an empty or unlaid list) stored as 0,
     * plus the playlist's playback state and current track; it runs on pause and before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Does nothing until currentTimeView has been found; otherwise stops the blink and leaves the
     * time visible.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central test for whether the player is on this screen's playlist; controls, broadcasts
     * and the display all use it to decide between acting on the service and acting only on local
     * state.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets the seek bar (when present) and the time text back to zero.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as capable. Phone type PHONE_TYPE_NONE hides the
     * ringtone entry and makes ringtones get refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean needSpinner;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            needSpinner = false;
        } else {
            needSpinner = true;
        }
        this.startProgressWhenReady = needSpinner;
    }

    /**
     * Also clears a remembered request so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Works only while the service plays this playlist: writes the title once, shows the position,
     * restarts the polling loop while playing and updates the buttons.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing first leaves at most one pending run of the polling loop.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is published to the manager before the SAVE request so the service saves this
     * instance; PLAYLIST_SAVED is received but needs no action.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.SAVE", null, this,
                Radio91512_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91512_playlist.json");
        Radio91512_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91512");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu dialog, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                dialog.setHeaderTitle(item.title);
                // The track info entry is added only for an existing item; the other entries
                // depend on the capability flags, and the ringtone entry also on telephony.
                dialog.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                dialog.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                dialog.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                dialog.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                dialog.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                dialog.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91512_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen: with the grant now held, a stored
        // request continues into the storage check; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setSoundAfterPermission(this.pendingRequestCode, this.pendingItemIndex);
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
     * Routes the control buttons: play, pause and stop go to the service; previous and next go to
     * the service only when it plays this playlist and otherwise just move and repaint the local
     * selection; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play action carries the current index (0 without a playlist) and the
                    // music stream type.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    service.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    service.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(service);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio91512");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the mode through the
                // same priority as getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                if (shuffleMode == sequential) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(sequential, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the playlist position; -1 goes to the superclass, and so does any group not
     * listed. Every listed group returns true even when its guard does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 need their capability flag; with the write-settings grant they go to
            // the storage check, otherwise through requestWriteSettings first.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, index);
                        break;
                    } else {
                        requestWriteSettings(1, index);
                        break;
                    }
                }
                break;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, index);
                        break;
                    } else {
                        requestWriteSettings(2, index);
                        break;
                    }
                }
                break;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, index);
                        break;
                    } else {
                        requestWriteSettings(3, index);
                        break;
                    }
                }
                break;
            case 4:
                if (this.canShare) {
                    // Shares the item's now-playing text, or the app-name sentence when that text
                    // is empty; a missing playlist or item shows a toast instead.
                    Intent intent = null;
                    int toastResource = 0;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            String shareText = formatNowPlaying(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            toastResource = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastResource = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    } else {
                        Toast.makeText(this, toastResource, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // Setting trackInfoItem before showDialog(3) is what lets onPrepareDialog
                        // start the fetch for this item.
                        this.trackInfoItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Remote, non-live items are downloaded and then played through a PendingIntent
            // carrying the track index, player type, playlist id, manager prefix, optional title
            // and a PendingIntent to reload the playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio91512_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio91512_PlaylistManager.createLoadIntent(this, "Radio91512_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service takes the PendingIntent directly; otherwise a
                        // DOWNLOAD intent asks AudioCacheService to auto-play with it. A null
                        // PendingIntent shows an error toast instead.
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91512");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download only, with auto-play off; live streams and local items are skipped.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        this.cacheService.downloadDefault(item.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the chosen row.
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91512");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean playlistAndPlayingTrackAreSame;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        playlistAndPlayingTrackAreSame = true;
                    } else {
                        playlistAndPlayingTrackAreSame = false;
                    }
                    if (playlistAndPlayingTrackAreSame) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean playlistAndPlayingTrackAreSame;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        playlistAndPlayingTrackAreSame = true;
                    } else {
                        playlistAndPlayingTrackAreSame = false;
                    }
                    if (playlistAndPlayingTrackAreSame) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 18:
                // Resets the row's saved progress to 0, first stopping playback when it is the
                // playing track; without a cache service nothing changes, so the list is not
                // repainted.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean needRepaint = true;
                    boolean playlistAndPlayingTrackAreSame;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        playlistAndPlayingTrackAreSame = true;
                    } else {
                        playlistAndPlayingTrackAreSame = false;
                    }
                    if (playlistAndPlayingTrackAreSame) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                    } else {
                        needRepaint = false;
                    }
                    if (needRepaint) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio91512_activity_title);
        // The controls layout is inflated into the stub; if nothing is inflated the stub is
        // hidden.
        ViewStub actionStub = (ViewStub) findViewById(R.id.music_controls);
        if (actionStub != null) {
            actionStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps its own id. onToolbarSwatchReady finds
            // it by R.id.music_controls only if that layout's root carries this id.
            actionStub.setInflatedId(View.NO_ID);
            if (actionStub.inflate() == null) {
                actionStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Assigned and configured unconditionally, since updateAdapter, playTrack and the
        // receivers read recyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // A restored fetch or open dialog marks track info as pending, which changes the playlist
        // load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean isFromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on first creation, so recreation does not replay it.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            isFromNotification = false;
        }
        // Only a fresh launch that is not from a notification plays automatically.
        this.autoPlayOnStart = savedInstanceState == null && !isFromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file (no older
        // than 86400000 ms, one day, or with 0 while track info is pending or showing); otherwise
        // the playlist is built here from the resource arrays and shown at once.
        if (!Radio91512_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91512_track_types, R.array.Radio91512_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio91512/radio_playlist_43";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio91512_track_files,
                        R.array.Radio91512_track_titles, R.array.Radio91512_track_descriptions,
                        R.array.Radio91512_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                updateAdapter();
            }
        } else {
            // A load already under way will answer by broadcast; only a first creation recomputes
            // the expandable and refresh flags, and a running expansion gets its spinner.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91512_track_types,
                        R.array.Radio91512_track_files);
            }
            if (Radio91512_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display may be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the info view whose OK and cancel clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio91512.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio91512.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with no fetch running leaves the fields and the dialog as
                        // they are.
                        if (Radio91512.this.trackInfoTask != null) {
                            Radio91512.this.trackInfoTask.cancel(true);
                            Radio91512.this.trackInfoTask = null;
                            Radio91512.this.trackInfoItem = null;
                            Radio91512.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only when needRefresh is set; otherwise refreshItem stays null. A
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as a toolbar action with its icon.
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

    /**
     * Cancels a running info fetch with interruption and drops the player reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Cases leaving retVal false fall through to the superclass, including the two shuffle items
     * even though they are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // There is no current track to jump to on this screen; the item only reports that.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist.
                saveListState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91512");
                retVal = true;
                break;
            // The repeat options take effect only with a playlist; otherwise the superclass gets
            // the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    retVal = true;
                    break;
                }
                retVal = false;
                break;
            // Uses the service's now-playing text unless it is empty or the no-track text, then
            // appends the uri of a remote current item; with no track playing it formats the
            // playlist's current item, and as a last resort shares the app name.
            case R.id.share:
                String shareText = "";
                boolean playing = false;
                if (this.audioService != null) {
                    if (this.audioService.hasTrack()) {
                        playing = true;
                    }
                }
                if (playing) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        shareText = formatNowPlaying(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retVal = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                retVal = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state while the activity is still visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retained = false;
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog calls it for dialog 2. */
    void updateTrackInfoDialog() {
            // Nothing is filled until the dialog view exists and showingTrackInfo is set.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to R.string.track_has_no_title; title
                    // is the only row that is never hidden.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (heading, divider and text) is hidden when its field is null
                // or empty and shown with the text otherwise.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // The saved scroll offset is reapplied only when a description is shown.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView finalScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (finalScrollView != null) {
                        // Posted so the scroll happens after the new text has been laid out.
                        finalScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                finalScrollView.scrollTo(0, Radio91512.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoDialog();
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem: a status fetch for live streams, an
            // asset read for bundled files, and a remote read for anything else.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // Remembering the address makes the next request for this stream
                                // skip the fetch and show unknown info directly.
                                if (info == null) {
                                    // remember the address whose status page could not be read
                                    Radio91512.this.lastHtml = item.uri;
                                }
                                Radio91512.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 mean the stream has no usable status page.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    Radio91512.this.lastHtml = html;
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose status page failed last time goes straight to the dialog with
                    // unknown info.
                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback callback = new Radio91512TrackInfoCallback(this, item);
                // Assets are opened inside the playlist's folder when it has one; for example,
                // folder "a" and uri "b.mp3" give "a/b.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Without a playlist the default folder is used.
                        String folder = this.playlist != null ? this.playlist.folder : "Radio91512/radio_playlist_43";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unopenable asset still opens the dialog, with no stream info.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio91512.this.removeDialog(3);
                                    Radio91512.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No selected item: the progress dialog is discarded after this call returns and an
            // error toast explains why.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio91512.this.removeDialog(3);
                        Toast.makeText(Radio91512.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
     * Codes 1 to 3 come from setSoundAfterPermission and map to types 1, 2 and 4. An empty
     * grantResults counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so a refused request is never resumed later.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status triggers a new expansion, SAVED
        // reloads the file if it is less than a day old, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio91512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause sets it back to false.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is stored only while a fetch runs, which onCreate reads back as a
        // pending fetch.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored field is not written at all.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action creates the player service if needed and requests the music stream
        // type.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // The result is stored so onStop unbinds only a bind that was accepted.
            this.cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91512.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filterSetRingtone);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filterPlaylist);
            }
        }
        // Refreshes the display at once in case the service was already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Radio91512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.cacheService = null;
        }
        // Stops the polling loop and the blink, leaving the time visible.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Drops cached views so they are looked up again after the next start.
        this.titleView = null;
        this.progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no background colour is available; the accent is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicView != null) {
                musicView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, a missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Trace: no service gives false; a service without a playlist, or with one
                // matching ours, gives true; a service on another playlist gives false, so it is
                // not taken over.
                boolean togglePlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    togglePlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio91512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle choices override whatever the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (togglePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isSeekable();
                    isLiveRadio();
                    updateNowPlaying();
                    // A paused service on this playlist starts the blink, as after a connection.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resources are expanded again.
                refreshPlaylist();
                return;
            }
            if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean togglePlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    togglePlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio91512_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (togglePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    isCachingEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action reads the status extra; its value must name a PlaylistStatus
            // constant.
            if (!"net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            isCachingEnabled();
        }
    }

    /**
     * Mirrors player broadcasts in the controls, and ignores them entirely unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; the list is
                // repainted after any state so row indicators follow.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed time with no
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        isLiveRadio();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause swaps to the play button and blinks the time.
                    case Paused:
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
                return;
            }
            // Pushed positions update the bar when present, and always the time text.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isLiveRadio();
                int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String newText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; a stopped player blanks new text unless
                // the title already shows no-track.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
                return;
            }
            // TRACK_CHANGED needs no action; only ERROR puts its message in the title.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and,
     * when the player is known, with playback state; it returns whether any record changed so
     * onPostExecute can repaint the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio91512 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean handle = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean dataEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean currentFile = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real current item.
                    AudioItem currentItem = currentFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    handle = false;
                    // Each row checks isCancelled, so a cancel from onStop ends the loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A downloaded flag survives only with the file present;
                                // otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        handle = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    handle = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, queued remote non-live items start their
                                // default download.
                                if (dataEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentFile || !currentTrack)) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    handle = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentFile && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    handle = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    handle = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags and file presence are reconciled.
                    int n = activity.playlist.size();
                    handle = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                handle = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return handle;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is repainted only when a record changed and the task was not cancelled.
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
