/*
 * Hosts the screen for one fixed list of radio tracks. It builds or loads the playlist, shows it
 * in a RecyclerView, and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded files. onCreate builds the list directly from resource
 * arrays, or asks Radio114353_PlaylistManager to load or expand it; in that case the list arrives
 * later through PlaylistManagerReceiver. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so every service access is
 * guarded by a null check. Playback state flows back through AudioServiceReceiver, which updates
 * the title, time, seek bar and play/pause buttons only while the service holds a list matching
 * this one. Context menu actions cover track info dialogs, sharing, cache downloads and setting a
 * track as a sound, with shuffle, repeat and list position kept in shared preferences.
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
 * Activity that is its own click, list item and context menu listener, so buttons, rows and
 * long-presses all end in methods of this class. Playback is never done here: every play, pause,
 * stop, next or previous request becomes an Intent to AudioService, and the UI is then corrected
 * from the broadcasts the service sends back.
 */
@SuppressWarnings("WeakerAccess")
public class Radio114353 extends MivorioActivity implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener
{
    /**
     * Category, type and title used for analytics; every play, refresh and cache-play path logs
     * with ANALYTICS_CATEGORY and ANALYTICS_ACTIVITY_TITLE, and getActivityTypeForAnalytics
     * returns the type.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    private static final String ANALYTICS_ACTIVITY_TITLE = "Radio114353";
    private static final String ANALYTICS_CATEGORY = "Radio";

    private static boolean active = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour from the last onToolbarSwatchReady call whose colour was not -1, applied
     * to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is saved and restored as "StatusText", and
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Holds the return value of bindService for the cache service, so onStop unbinds only when a
     * bind was accepted and onStart retries when it was refused.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; prepareTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved on rotation and re-applied by a posted
     * scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. showTrackInfo sets these fields, onSaveInstanceState stores them,
     * and onCreate restores them, so the dialog survives a configuration change without a new
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending: onSaveInstanceState
     * stores it as "GettingTrackInfo" and onCreate treats its presence as a pending track info
     * request.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when showTrackInfo delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is visible to reads on another; isHtmlChanged
     * compares each stream URI with it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion through the playlist manager. It decides
     * whether onCreate loads the saved JSON, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and consumed
     * once by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and
     * a service.
     */
    private boolean shouldAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh
     * removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it and the flag is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the list is expandable.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved so a rotated activity shows
     * the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It may be swapped for the service's own instance on connect,
     * or for the manager's list after a load or expand broadcast, so never hold on to an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession playbackRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onCreate fills it from AppUtils.getAppNameResId, and it is passed to AppUtils.getAppName
     * when share text needs the app name.
     */
    int themeColor = -1; // -1 means not set yet
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across
     * permission dialogs, the write-settings screen and onRequestPermissionsResult; both go back
     * to -1 on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default ARGB colours until applyThemeColor runs; accentTextColor then tints the play, pause
     * and stop icons and colours the title and time text.
     */
    private int accentTextColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    /**
     * bindingRequested is set before bindService so onStart and playTrackAt do not bind twice
     * before onServiceConnected arrives; onStop unbinds when either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Gate which context menu entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on groups 1 to 4; ringtone also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's Looper, the main thread here, so Runnables posted
     * from fetch callbacks touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, read only on a fresh create;
     * -1 means none, and it wins over shouldAutoPlay.
     */
    private int autoPlayIndex = -1;

    /**
     * On connect the activity and service settle on one playlist. If the service already holds a
     * non-empty list that is the same as this one, the activity adopts the service's instance, so
     * both share the current index and state. If the service holds nothing, it gets this
     * activity's list. A different non-empty list in the service is left playing. A pending
     * autoplay then starts only when the service is stopped, or paused on another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef supplies the service instance; the checks below allow
            // audioService to be null after this cast.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Restarts the blinking time when the service is paused on this list, so a rotated or
            // returning activity shows the paused state at once.
            if ((audioService != null) && isPlaylistCurrent()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's instance means index and playback state are
                        // shared objects, so row highlights follow the service without copying.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, before onStart binds, so it exists
                        // here; the adapter may not yet exist if the list is still loading.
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
                // Example: the service is paused on another station's list, so idle is true and an
                // autoplay request replaces it; paused on this same list, idle is false so the
                // user's paused position is kept.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit index from the launching Intent takes priority; both requests are
                // cleared even when nothing plays, so a later reconnect never starts playback
                // again.
                if (autoPlayIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the next onStart
            // binds again because both flags are false by then.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service selects its working file and loads this activity's own cache
     * file; the two calls run in this order on each connect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio114353_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache reference itself is kept; onStop is the place that nulls
            // audioCacheService.
            cacheBound = false;
            playbackRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // stopBlinking forces the view back to VISIBLE after stopping the Blinker, so the time
            // is never left hidden in the off phase.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second and reschedules itself only while isPlaying
     * is true, so the chain ends by itself on pause or stop; updateNowPlayingUi removes and
     * reposts it so only one chain runs at a time.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekProgress = audioService.getPosition();
                    // getPosition returns -1 when the player has no position.
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText(TimeFormatter.format(seekProgress));
                    } else {
                        // Media Player doesn't have a position. Show zero
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int seekProgress = audioService.getPosition();
                if (seekProgress != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekProgress));
                } else {
                    // Media Player doesn't have a position. Show zero
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Same once-per-second rescheduling as above, posted on the time view when
                    // there is no seek bar.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". For a stream, " "
     * and the URI are appended. An empty title falls back to the URI alone. A non-empty result is
     * passed through the listening_to format; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty so that a null item, or one with neither title nor URI, returns "" and
        // callers can fall back to the app name.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Present parts go in the order artist, album, year, with ", " only between parts
                // that exist. Example: no artist, album "B", year "" gives "Song (B)"; no parts at
                // all adds no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Remote items carry their URI after a space, so shared text points at the stream
                // as well as naming it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, the text is the URI alone, with no parenthesised parts.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Gates a ringtone, notification or alarm request on WRITE_EXTERNAL_STORAGE. When granted it
     * acts at once; otherwise it asks, with an explanatory dialog first if Android wants a
     * rationale, and onRequestPermissionsResult finishes the job using pendingItemId.
     */
    private void checkStoragePermission(int requestCode, final int index)
    {
        // Stored before any prompt so the dialog listeners, onActivityResult and
        // onRequestPermissionsResult can all find the request and index later.
        pendingRequestCode = requestCode;
        pendingItemId = index;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Android reports that a rationale is wanted after the user has already denied the
            // permission once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the argument, so
                                // the code in the result matches what the pending fields describe.
                                ActivityCompat.requestPermissions(Radio114353.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button abandon the request by resetting both
                            // pending fields.
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okListener, cancelListener);
                return;
            }
            // No rationale needed: the system prompt is shown directly and its answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }
        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting so a later permission result cannot replay an old request.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing maxAge in
     * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Example: onCreate and onRestart pass 86400000 ms, which is 24 hours.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.action.LOAD",
                null, this, Radio114353_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio114353_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so each listener switches on the button constant; back
        // or outside taps go to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after setting them. */
    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(AudioItem item, StreamInfo result)
    {
        // Copied into finals so the posted Runnable can read them after this method returns.
        final AudioItem theItem = item;
        final StreamInfo thePayload = result;

        // Cleared at once, before the posted UI work runs, so a state save in between no longer
        // records a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog 3 before dialog 2 appears, so a later fetch
                    // builds a fresh progress dialog.
                    removeDialog(3);
                    String title;
                    String extra;
                    // StreamInfo.unknown() is compared by identity and treated like null: only the
                    // item's own title is shown, with no server details.
                    if ((thePayload != null) && (thePayload != StreamInfo.unknown())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song "Tune" give "Radio X", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio X".
                        title = thePayload.getSongTitle().length() > 0
                                ? theItem.title + lineSeparator + lineSeparator + thePayload.getSongTitle()
                                : theItem.title;
                        // A non-zero status is shown as online, zero as offline.
                        String serverStatus = getString(thePayload.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(thePayload.currentListeners), Integer.valueOf(thePayload.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(thePayload.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(thePayload.maxListeners));
                        String bitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(thePayload.bitrate));
                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum, bitrate.
                        extra = serverStatus + lineSeparator
                                + currentListeners + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitrateText;
                    } else {
                        title = theItem.title;
                        extra = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = extra;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // every track shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    // showDialog(2) leads to onPrepareDialog, which calls prepareTrackInfoDialog
                    // to copy these fields into the views, so every field must be set before this
                    // call.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(theItem.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the activity's list and to the service's list, which may be the
     * same object, then persists it and optionally shows a toast; a null or empty message shows
     * none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                // Stored by enum name because getPlaylistMode reads it back with valueOf, so names
                // must match the constants.
                sharedPrefEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistMode in this process
                // already sees the new value.
                sharedPrefEditor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Same shape as setPlaylistMode, except that the service is told through setRepeatMode rather
     * than by writing its list directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("REPEAT_MODE", mode.name());
                sharedPrefEditor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service is playing this list. Example: playing another
        // station's list leaves play visible here, because pressing it would start this list.
        boolean showPause = (playing && isPlaylistCurrent());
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
     * True only for a non-null value different from lastBadHtml; while lastBadHtml is null every
     * non-null URI passes. onPrepareDialog uses it to choose between a live fetch and the unknown
     * result.
     */
    private boolean isHtmlChanged(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty; otherwise asks the
        // service for the file's path and checks the filesystem. CacheSyncTask calls it from its
        // worker thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * On Android M and later, changing system sounds also needs the write-settings grant, which
     * only a system screen can give. The request is stored, and OK opens that screen for this
     * package.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemId = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        // The result arrives in onActivityResult with request code 50
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created once with empty text and reused by replacing its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // When the service already holds the activity's current list, no index mapping is
                // needed and only the playback state is copied over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing an unrelated list, so it is left untouched and
                    // setPlaylist is never reached.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current track could be the same as on the old list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its playing item, the item is
                    // looked up in the new list first with indexOf, then by URI. Example: the
                    // playing track moved from index 4 to 2, so indexOf returns 2.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playing or paused state so rows of the new list mark the
                // current track correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then adopts the new list, whether or not one was held before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void applyThemeColor(int toolbarTextColor) {
        // -1 means no colour was supplied: derive it from the toolbar theme. If that attribute is
        // missing, accentTextColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                accentTextColor = toolbarTextColor;
            }
        } else {
            accentTextColor = toolbarTextColor;
        }

        // controlTint starts from the accent colour and is replaced by the theme's accent when a
        // toolbar theme exists.
        controlTint = accentTextColor;
        int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), accentTextColor);
        }

        // Colours are applied by lookup each time, so this works before or after the control stub
        // is inflated and silently skips missing views.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item found, not a live stream, and
     * for ringtones a phone radio. Only then does SetRingtoneService get the item, folder and
     * type; its answer comes back as a broadcast.
     */
    private void setRingtone(int index, int soundType)
    {
        if (isExternalStorageWritable()) {
            if (playlist != null) {
                // An out-of-range index becomes null and ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!isTelephonyAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String soundName = getSoundTypeName(soundType);
        String message = getString(R.string.unable_to_set_no_external_storage, soundName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up lazily because the view may come from a ViewStub inflated after field
        // initialisation.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the current index first, then reads the item through the adapter, so nothing happens
     * when the adapter or service is missing or the index has no item.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem response;
        if (adapter != null) {
            response = adapter.getItem(trackIndex);
        } else {
            response = null;
        }
        if ((response != null) && (audioService != null)) {
            // The service gets this list before the play Intent so TRACK_INDEX refers to positions
            // in it.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running after this activity unbinds in onStop.
            startService(serviceIntent);
            // Clearing the cached view makes updateNowPlayingUi fetch the new title, since it sets
            // the title only while trackTitleView is null.
            trackTitleView = null;
            // When not bound, binding with the same Intent makes onServiceConnected refresh the
            // UI; otherwise it is refreshed here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Recorded first so the text survives rotation through onSaveInstanceState even if the
        // view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int type)
    {
        int nameId;
        // Only the three RingtoneManager types are accepted; any other value throws, and callers
        // pass one of these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent()
    {
        // Lowercases the type constant: "Radio" gives "radio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_" + "event";
    }

    private void expandPlaylist()
    {
        // Application context, so the service request does not hold this activity.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio114353_PlaylistManager.class);

        // A list template with no tracks is published through the manager's static slot; the
        // manager fills it from the resource arrays, saves it, and broadcasts PLAYLIST_EXPANDED or
        // an error.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio114353/radio_playlist_70";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver replaces it with the stored repeat mode
        // once the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same id as the list built in onCreate, the activity class name.
        expander.id = getClass().getName();
        Radio114353_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114353_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114353_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114353_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114353_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio114353_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        // First call creates the adapter with this activity as click and context menu listener;
        // later calls only swap the list so the adapter is reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio114353));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored on every refresh, so a reloaded list opens at the saved row.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Same autoplay rules as onServiceConnected, so whichever of the two runs last with
            // both a list and a service consumes the request.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Returning here keeps shouldAutoPlay set when it is already false; it is only
                // reset once a request has been considered.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A fixed preferences file name rather than getPreferences, so shuffle and repeat modes
        // live in a file named independently of this activity class.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of precedence: stored preference, then this list's mode, then the service's mode,
        // then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            String modeName = sharedPref.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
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

    private Playlist.RepeatMode getRepeatMode()
    {
        // Stored name, or OFF when none is stored; like shuffle, an unknown name makes valueOf
        // throw.
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition()
    {
        // Per-activity preferences written by saveListState; with nothing saved it scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    private void saveListState()
    {
        // Save the scroll position
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example when one tall row fills the
            // screen, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Store the index in preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are written only when a list exists;
                        // the scroll index is written either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Forces the time view visible after stopping, since the Blinker may have hidden it
        // mid-cycle.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistCurrent()
    {
        // The central test for whether service state describes this screen; most UI updates and
        // broadcast handling are gated on it.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Android M the write-settings grant does not exist, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar()
    {
        // Lazily looked up like the other views; onStop nulls seekBar, so it is found again on the
        // next use.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as available; only a reported PHONE_TYPE_NONE blocks
        // ringtones.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress()
    {
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu to replay.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateNowPlayingUi()
    {
        // Runs only when the service holds this list, so another list's track never appears here.
        if ((audioService != null) && isPlaylistCurrent()) {
            if (audioService.hasTrack()) {
                // The title is fetched only while trackTitleView is null, which happens after
                // onStop or playTrackAt reset it; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps a single polling chain when this runs several
                    // times while playing.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The list is published through the manager's static slot before the save request, so the
        // service writes the current instance.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.action.SAVE",
                null, this, Radio114353_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio114353_playlist.json");
        Radio114353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_ACTIVITY_TITLE);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the playlist index, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio114353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write-settings screen; if the grant now exists, the
        // stored request moves on to the storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target) {
        // Each button becomes a service Intent; prev and next move only the local index when the
        // service is playing another list.
        if (target != null) {
            int itemId = target.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list over first and starts at its current index, or at 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_ACTIVITY_TITLE);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service holds another list, prev and next only move the highlighted row
                // here and start no playback.
                if (isPlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio114353.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio114353.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it follows getPlaylistMode's precedence
                // rather than only this list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step. A missing list or mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode playlistRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (playlistRepeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist indexes; -1 means no row, so the base class handles the item.
        int index = item.getItemId();
        // An invalid index goes to the base class
        if (index != -1) {
            int groupId = item.getGroupId();
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the fetch.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem songObject = playlist.getItem(index);
                    if (songObject != null) {
                        trackInfoItem = songObject;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                // Groups 1 to 3 share one flow: without the write-settings grant the settings
                // dialog comes first, otherwise the storage permission check; setRingtone runs at
                // the end of the chain.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem songObject = playlist.getItem(index);
                            if (songObject != null) {
                                String nowPlayingText = buildNowPlayingText(songObject);
                                // An item that yields no text is shared as the listening_to string
                                // around the app name.
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeColor);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(Radio114353.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio114353.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play: the play Intent carries the track, player type, playlist id,
                // manager prefix, optional title and a pending load request, and is wrapped as a
                // PendingIntent for the cache service to fire when the download finishes.
                case 11:
                    // Pre-cache with auto-playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes from RequestCodes.next() keep the two
                            // PendingIntents from matching and replacing each other, since Android
                            // treats PendingIntents with the same request code and equal Intents
                            // as one.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent(
                                    "net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (playlist != null) {
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio114353_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio114353_PlaylistManager.createLoadIntent(this,
                                    "Radio114353_playlist.json");
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // it is started with a DOWNLOAD Intent carrying the same URI and
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_ACTIVITY_TITLE);
                            } else {
                                Toast.makeText(Radio114353.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Pre-cache without auto-playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same download conditions as group 11, but no playback follows:
                        // downloadable and not a live stream.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling is attempted only while the cache service is bound.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_ACTIVITY_TITLE);
                    break;
                case 16:
                    // Pause the current track
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the current track
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Clear previous error
                    if ((audioService != null) && (playlist != null)) {
                        boolean success = false;
                        // On the current track, playback stops and the cached progress resets; on
                        // any other row only the progress resets, which needs the bound cache
                        // service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove the file from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE Intent to start it.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups reach the base class; every group handled above returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup our custom Toolbar (if enabled)
        setToolbarTitle(R.string.Radio114353_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The radio control layout is chosen at run time; NO_ID keeps the inflated layout's
            // own id instead of giving it the stub's id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found after the stub is inflated because they live inside the control
        // layout.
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so adapter updates skip a relayout of the
        // view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // True when track info is shown or still being fetched
        boolean trackInfoPending;
        // The track info fields come back first so a shown or pending dialog can redisplay without
        // a new fetch.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was still running, so track info counts as pending even
            // if no dialog was showing.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Check if we should autoplay the specific track
            if (savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play if this is a new activity
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives by broadcast instead.
        if (!Radio114353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114353_track_types,
                    R.array.Radio114353_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally saved lists up to 86400000 ms (24 hours) old are accepted; with track
                // info shown or pending, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio114353/radio_playlist_70";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Radio114353_track_files,
                        R.array.Radio114353_track_titles,
                        R.array.Radio114353_track_descriptions,
                        R.array.Radio114353_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a restored activity keeps its saved flags and only a
            // fresh one recomputes them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114353_track_types,
                        R.array.Radio114353_track_files);
            }
            if (Radio114353_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 derives the text colour from the toolbar theme; onToolbarSwatchReady may later
        // replace it.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because prepareTrackInfoDialog and onSaveInstanceState read
                // child views from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag so a later rotation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // Indeterminate progress stays up until showTrackInfo removes it or the user
                // cancels.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel interrupts the running fetch and removes the dialog so the next
                        // show builds a fresh one; with no task, nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is always shown as an action with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only for expandable lists, and a spinner asked for before the
        // menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so restoreListPosition can
                    // return to it when the new list arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", ANALYTICS_ACTIVITY_TITLE);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a list exists; otherwise the base class
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.share:
                {
                    String nowPlayingText = "";
                    // The service's own now-playing text is used unless it is the no_track string.
                    // For a remote item the URI follows after a space, for example the
                    // listening_to text, a space, then the stream URI.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null)
                                && (title.length() > 0)
                                && !title.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                        // For a stream, add the stream url
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // Nothing to share falls back to the listening_to string around the app name.
                    if (nowPlayingText.length() == 0) {
                        String appName = AppUtils.getAppName(this, themeColor);
                        nowPlayingText = getString(R.string.listening_to, appName);
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(sendIntent);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // isHandled stays false for both shuffle items, so the base class also receives
                // them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll, playback state and current track are saved on every pause, not only when the
        // activity finishes.
        saveListState();
        retainingInstance = false;
    }

    /** Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoDialog()
    {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    if (true) {
                        // Each section shows its heading, divider and text only when its field is
                        // non-empty and hides all three otherwise; showTrackInfo clears artist,
                        // album and year, so those stay hidden for its results.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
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
                    }
                    if (true) {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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
                    }
                    if (true) {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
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
                    }
                    if (true) {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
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
                    }
                    if (true) {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll is applied in a posted Runnable so it runs
                                // after the new text is laid out; it is applied only when a
                                // description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;
            case 3:
                // Dialog 3 starts the fetch that fits the item: live streams use StreamInfoTask
                // when isHtmlChanged allows, assets read a file descriptor, and other items use
                // RemoteInfoTask. Each result path ends in showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.ResultListener callback = new Radio114353StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A stream whose URI fails isHtmlChanged shows the dialog with the
                            // title only.
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                // A fresh Radio114353TrackInfoCallback is built per result,
                                // carrying this activity and the item.
                                new Radio114353TrackInfoCallback(Radio114353.this, item).onTrackInfo(result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder, or to the same
                                // constant folder used in onCreate. Example: folder "F" and uri
                                // "a.mp3" give "F/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : "Radio114353/radio_playlist_70";
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor assetfd = getAssets().openFd(path);
                                task.execute(assetfd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; the removal is posted so it runs
                    // after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked. The index comes from pendingItemId, and both
        // pending fields are cleared afterwards for every code, including ones passed to the base
        // class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists resync on return. An EXPANDED status from the manager triggers a
        // new expansion, and SAVED reloads with the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio114353_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is saved so onCreate knows track info was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is showing; otherwise the field's own
        // value is saved as it stands.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type preference is re-read on each start so changes made elsewhere take effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with the music stream as player type; bindingRequested
        // stops a second bind before the connection arrives.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested)
        {
            // bindService returns false when it cannot bind; the flag then stays false and the
            // next onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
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
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Catches up with playback that changed while stopped; it does nothing until the service
        // connects and holds this list.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the JSON file
        // do not overlap.
        if (playlistExpandable && !Radio114353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, since a pending bindService still has to be
        // matched by unbindService.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        // Stops the polling chain posted on the time view; blinking stops next and leaves the time
        // visible.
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

        // Release views
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed now; a running expansion shows it again from onCreate or
        // onCreateOptionsMenu.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means none; the text colour goes to applyThemeColor either way, where -1
        // means derive it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignore standard behavior because we want to allow the music to continue playing
    }

    @Override
    protected void setContentView()
    {
        // Inflates the shared audio layout that holds the control stub, the list and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
         */
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, against the old list: true when the
                // service exists and either has no list or holds one matching the old list.
                // Example: the service holds another station's list, so it stays untouched.
                boolean applyToService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The manager hands the loaded list over through its static slot, not through the
                // broadcast extras.
                Playlist newPlaylist = Radio114353_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list always starts with the stored repeat mode and the shuffle mode from
                    // getPlaylistMode, whatever was stored in the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The current track has most likely moved
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // The UI is refreshed after the service swap, and blinking resumes if the
                    // service is paused on this list.
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlaylistCurrent()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we can't load it, the file may not exist. Expand now.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rules as PLAYLIST_LOADED, except that the list is not saved again and the
                // refresh spinner is hidden at the end.
                boolean applyToService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio114353_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.Radio114353.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action is dropped while the service holds another list, so its states never
            // reach this screen.
            if (!isPlaylistCurrent()) {
                // Broadcasts about another playlist are ignored
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // stateText must name a PlaybackState constant; Enum.valueOf throws on null or on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        // Preparing shows the pause button at once and zeroes the time, before any
                        // position broadcast arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track string.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current track's icon follows
                // the service.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions arrive in milliseconds, with 0 when the extra is missing, and
                    // TimeFormatter turns them into display text.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0); // milliseconds
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0); // milliseconds
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a real text is replaced
                // by "" when the title does not already read no_track. Example: stopped with title
                // "Song" gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // Runs on a worker thread, reading playlist, audioService and audioCacheService, which
            // the main thread sets. Returns true when any cache entry changed so onPostExecute can
            // redraw the rows.
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Wi-Fi state is read once per run; queued downloads restart only on Wi-Fi.
                boolean wifiConnected = NetworkState.isWifi();
                if (audioService != null) {
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in for the playing
                    // one so that no row counts as current.
                    AudioItem playItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each row so onStop's cancel ends it early.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(playItem);
                            if (audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                // Validate that the file still exists.
                                if (cacheItem.cached) {
                                    if (!cachedFileExists(cacheItem.fileName)) {
                                        // Remove non-existing files from cache manager
                                        audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Clear download result of non-existing file
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded again, on Wi-Fi only, when the item
                                // is downloadable and not a live stream.
                                if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start downloading item in case previous session was interrupted
                                        audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsCurrent || !isCurrent))
                                {
                                    // The file is not actively playing at the moment
                                    audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; when stopped the row is
                            // skipped.
                            if (playlistIsCurrent && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(path, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Do something similar when there is no audio service
                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                // Without a service only file checks run: cached entries with
                                // missing files lose the flag, and DOWNLOADED entries gain it or
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Remove non-existing files from cache manager
                                    audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Clear download result of non-existing file
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    if (audioCacheService == null) {
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && (Boolean) changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
