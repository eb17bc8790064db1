/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that it sends start-service intents to and hears back from through
 * local broadcasts. The playlist is either built straight from resource arrays or loaded and
 * expanded by the playlist manager service, whose broadcasts replace the playlist field and pass
 * it on to the audio service. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcast-driven UI
 * updates arrive only between the two. Per-track context menu entries set ringtones behind storage
 * and write-settings permission, share text, open a track info lookup shown first in a progress
 * dialog and then in an info dialog, and start cache downloads. Track info, refresh and status
 * fields survive recreation through the saved-instance Bundle.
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
 * Acts as the click listener of the control buttons and as the item-click and context-menu
 * listener of its own PlaylistAdapter; refreshPlaylistView passes this activity to the adapter for
 * all three roles.
 */
public class Radio140769
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Read by saveListPosition for the first fully visible row and used by restoreScrollPosition
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means unset; onCreate fills it from AppUtils.getAppNameResId, and the share fallback text
     * passes it to AppUtils.getAppName.
     */
    int themeIndex = -1;
    /**
     * Holds the dark swatch colour from onToolbarSwatchReady, which also paints the control bar
     * background with it.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the same
     * numbering used by the context menu group ids and onRequestPermissionsResult; -1 means
     * nothing pending. This field and pendingTrackIndex carry the user's choice across the
     * rationale dialog, the system permission prompt and the write-settings screen, and every
     * ending path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is true, so a bind that has not connected yet is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested holds the boolean bindService returned, and onStop unbinds only on it;
     * cacheServiceBound follows the connection callbacks.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack and autoPlayOnStart are consumed once, by whichever of the service connection
     * and refreshPlaylistView first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheSession pendingDialogObject;
    /**
     * pendingTrack is the item whose info is being fetched and pendingTask the running lookup
     * task; pendingTrack is put in the saved Bundle so a recreated activity knows a lookup was in
     * progress.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * hasNewHtml compares a stream URI against this value; it is saved and restored under the
     * "LastBad7Html" key and is volatile so reads on any thread see the latest write.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Turns true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last put in the title line; it is saved and restored so the title survives
     * recreation even when the view is missing.
     */
    private String statusText;
    /**
     * These views are looked up lazily. onStop sets trackTitleView and seekBar back to null, and a
     * null trackTitleView also tells syncPlaybackState to reload the title from the service.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * showingTrackInfo is true while the track info dialog is up and is cleared by its OK button
     * or by cancelling; the trackInfo strings are the values prepareTrackInfoDialog shows, and
     * trackInfoScrollY is the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * These flags gate which entries onCreateContextMenu adds and are checked again in
     * onContextItemSelected before each action runs; sharing is the only one on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    private boolean titleBlinkVisible = false;
    /**
     * A Handler built with no Looper argument binds to the thread constructing the activity, the
     * main thread, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed-time text by flipping its visibility on each tick. It starts when
     * playback is paused and stops on Preparing, Playing and Stopped, where the text is forced
     * visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is only found lazily by setTimeText, so a tick can arrive before the
            // view reference exists.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Connection for the audio service bind made in onStart or playTrack; on connect it syncs the
     * UI, settles which playlist the service holds and runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, cast the IBinder
            // and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The following null checks on audioService cover a service reference that yields
            // null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is settled so title, time and buttons reflect whatever the
            // service was already doing at connect time.
            syncPlaybackState();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding no playlist, or an empty one, simply takes this activity's
                // playlist with auto play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the service's playlist matches this one, the activity adopts the
                    // service's instance and repoints the adapter, so both sides share one object
                    // and the index and state the service changes show in the list directly.
                    playlist = servicePlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play may start only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so isStopped is
                // false and the paused term fails on the match, giving false, and the paused track
                // is left alone.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayOnStart. Both flags are cleared
                // whether or not playback started, so auto play is tried only once per creation.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and serviceBinding stays as it was.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio cache service, cast the IBinder
            // and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Runs on every connect, so after each rebind from onStart the cache file switch and
            // the load of this activity's own cache file are repeated, in this order.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio140769_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The dialog object is dropped together with the service it came from.
            cacheServiceBound = false;
            pendingDialogObject = null;
        }
    };
    /**
     * Refreshes the time text once a second from the service position and reschedules itself only
     * while the service is playing, so a stop or pause ends the chain and syncPlaybackState or a
     * Playing broadcast has to start it again. A position of -1 shows as "0:00".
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
                    // The repeat is posted on the seek bar when one exists, otherwise on the time
                    // view.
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
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", followed by a space and the URI when the item has one. An empty title uses
     * the URI alone. A null item, or one with neither title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                value = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean appendArtist = (artist != null && artist.length() > 0);
                boolean appendAlbum = (album != null && album.length() > 0);
                boolean appendYear = (year != null && year.length() > 0);
                // The bracketed part is added only when at least one of artist, album or year is
                // present, always in that order and separated by ", ". Example: title "Song" with
                // only album "B" gives "Song (B)".
                if (appendArtist || appendAlbum || appendYear) {
                    value += " (";
                    if (appendArtist) {
                        value += artist;
                        if (appendAlbum) {
                            value += ", " + album;
                        }
                        if (appendYear) {
                            value += ", " + year;
                        }
                    } else if (appendAlbum) {
                        value += album;
                        if (appendYear) {
                            value += ", " + year;
                        }
                    } else if (appendYear) {
                        value += year;
                    }
                    value += ")";
                }
                // Only remote items get their URI appended, after a space when text already
                // precedes it.
                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.uri;
                }
            } else {
                // Items without a title fall back to their URI alone, or stay empty when that is
                // missing too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    value = item.uri;
                }
            }
        }
        // A non-empty value becomes the argument of the listening_to string; callers test for
        // length 0 and then share the app name instead.
        return value.length() > 0 ? getString(R.string.listening_to, value) : "";
    }

    /**
     * Stores the request code and track first so the asynchronous paths, the dialog buttons and
     * onRequestPermissionsResult, can read them later. Codes 1, 2 and 3 map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void applySoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked here; when it is missing, an explanation dialog is
        // shown first if the platform reports one should be, otherwise the system prompt appears
        // at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, start again and re-try the operation.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request uses the stored pendingRequestCode, so the
                                    // answer reaches onRequestPermissionsResult under the same
                                    // code, which then applies the sound and resets both fields.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requesting permission, see onRequestPermissionsResult call
                                        ActivityCompat.requestPermissions(
                                                Radio140769.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // The negative button and any other button drop the pending
                                    // request, just as cancelling the dialog does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // requestCode is an app-defined int constant. The callback method gets the
                // result of the request.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held, the sound is applied immediately and the
                // pending fields are cleared right after.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // Unknown codes apply nothing but still clear the pending fields below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * the MAX_AGE_MILLISECS extra. Callers pass 0 or 86400000 (one day). The outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long ageMilliSecs) {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.action.LOAD", // intent action
                null, // Uri
                this, // Activity
                Radio140769_PlaylistManager.class); // Service
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140769_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /** Clears the pending lookup, as showTrackInfo does first (the track info pieces call it). */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** The info dialog opens at the top, as showTrackInfo sets it (the track info pieces call it). */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once, on the calling thread, then does all dialog work in a
     * runnable posted to handler, which runs on the main thread, so a caller on another thread
     * never touches views itself.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog, not just hides it, so the next lookup builds and
                    // prepares a fresh one.
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.unknown() is compared by identity; that instance stands for
                    // metadata that could not be read, and then only the item title is shown.
                    if (info != null && info != StreamInfo.unknown()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A current song title is added under the station title after a blank
                        // line. Example: item title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline from status (any non-zero value
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked for streams so prepareTrackInfoDialog
                    // hides those rows.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time, then
                    // onPrepareDialog fills it from the fields set above.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity playlist and the service's playlist, which may be the
     * same object after adoption, then stores the enum name under PLAYLIST_MODE so getPlaylistMode
     * can read it back with valueOf.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu items pass null and stay silent; the shuffle indicator button passes text and so
        // shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode, then sets the local playlist and stores the enum
     * name under REPEAT_MODE, which getRepeatMode reads when a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * True for any non-null URI that differs from lastBadHtml. Example: when lastBadHtml equals
     * the stream URI, onPrepareDialog skips the metadata fetch and shows the info dialog with
     * unknown stream data.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map the name to a path; with no service, a null or empty
     * name it answers false. CacheSyncTask calls it from its background thread, where the file
     * check runs.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * From API 23 writing system settings is not granted through a runtime prompt, so the user is
     * sent to the system screen for this package; the answer is read in onActivityResult under
     * request code 50, which uses the stored code and track.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requesting permission, see onActivityResult call
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
                                // whose switch the screen should show.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, 50);
                                break;

                            // Declining or pressing any other button forgets the pending choice,
                            // as cancelling does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared Toast gets the new text and is
     * shown again.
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

    // Keeps the service's playlist position in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the activity's, the index carry-over is
                // skipped; otherwise only a matching playlist gets its index carried over, and a
                // non-matching one returns here, leaving the service's playlist in place.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is -1 or no longer points at the item it is
                    // playing, the playing item is looked up in the new playlist, first by
                    // identity and then by URI. Example: the service plays URI X at old index 4
                    // and X sits at index 2 in the new list, so index becomes 2.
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
                    // An index of -1, or any other invalid one, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over so list rows keep showing the playing
                // or paused track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no playlist at all, in which case the new one is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * -1 means no colour was given, and the text colour of the toolbar theme is used instead; when
     * that attribute is also missing, themeColor keeps its previous value. onCreate calls this
     * with -1 and onToolbarSwatchReady with the light swatch.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        toolbarTextColor = this.themeColor;
        // toolbarTextColor starts as themeColor and is replaced by the theme's accent colour when
        // the toolbar theme attribute resolves.
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.themeColor);
        }

        int tintColor = this.themeColor;
        // SRC_IN keeps each icon's shape and alpha but paints every visible pixel in the tint
        // colour.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, mode);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, mode);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, mode);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and phone service present for the ringtone type only, so notification and alarm
     * sounds also work on devices without a phone. The item, the playlist folder and the type then
     * go to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone if no phone service is available (such as WiFi-only tablet)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    // Reached when the index is outside the playlist or the playlist returns no
                    // item for it.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up once and keeps it; a layout without the view makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playback runs and the service holds a playlist matching this one,
        // so playing another playlist leaves Play visible here; exactly one of the two buttons is
        // visible afterwards.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the local current index first, then reads the item through the adapter, so index
     * counts adapter rows; with no adapter, no item at that row or no service, only the local
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            // The play intent carries TRACK_INDEX; startService comes before any bind, so the
            // service is also started and keeps running after this activity unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes the next syncPlaybackState reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent and the connection
            // callback does the syncing; when bound, the UI syncs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can still store
        // it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types have names; callers pass nothing else.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String result = getString(nameResId);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140769_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to hold the music_controls stub, the play, pause and stop
        // buttons after inflation, the recycler and the contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int colorDark, int colorLight) {
        // -1 means no dark swatch, and then the control bar keeps its background; the light colour
        // always goes to applyThemeColor, where -1 falls back to the theme.
        if (colorDark != -1) {
            toolbarColor = colorDark;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(colorLight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager instance to use in the activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio140769_activity_title);

        // Get references to the controls at the top
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // Inflates the radio controls into the stub; with NO_ID the inflated root keeps the id
            // from its own layout instead of taking a new one.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is found once and wired to onClick in this activity; a layout without one of
        // them is tolerated.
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

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The recycler is used without a null check here and elsewhere, so the layout must provide
        // it.
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while still at its -1 default.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        // Turns true when a track info lookup was running as state was saved; onCreate then loads
        // the playlist with no age limit.
        boolean gettingTrack = false;
        // These keys must match the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back in the title line right away.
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
            // The requested auto-play track is read only on a fresh start, so a rotation does not
            // replay it; autoPlayOnStart below is likewise true only on a first creation not
            // opened from a notification.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoPlayOnStart to true unless resuming an existing session
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Set up and load the playlist data
        if (Radio140769_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, no new request is made; the flags
            // are only set on a fresh start, and the refresh progress appears if an expansion is
            // under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio140769_track_types, R.array.Radio140769_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio140769_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded from the saved JSON, with no age limit while a
            // track info dialog or lookup is being restored and a one-day limit otherwise.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio140769_track_types, R.array.Radio140769_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || gettingTrack) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // A non-expandable playlist is built at once from the four resource arrays under
                // the fixed asset folder, with the stored shuffle mode and repeat OFF; the load
                // and expand receivers apply the stored repeat mode instead.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio140769/radio_playlist_107";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio140769_track_files, R.array.Radio140769_track_titles, R.array.Radio140769_track_descriptions, R.array.Radio140769_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id.
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }

        // Set the volume control stream type so the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            displayRotation = display.getRotation();
        }

        // Tints the controls from the theme before any toolbar swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds only if neither bound nor binding, so repeated starts do not stack binds. PLAYER_TYPE
     * STREAM_MUSIC matches the value set on the service elsewhere. Receivers live from here to onStop, so
     * broadcasts update the UI only while started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed bind leaves the flag false, so it is tried again on the next onStart and onStop
        // does not unbind it.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140769.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register local broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and nulls the field, so start and stop stay paired.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a later start the audio service reference from an earlier connection is still set, so
        // the UI catches up before the new connection arrives; on the first start audioService is
        // null and this does nothing.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio140769_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled with interruption so its loop stops at the next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service reference is dropped along with the bind, so code that runs while
        // stopped takes the intent-based paths instead.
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
        // Stale view references are dropped; with trackTitleView null, the next syncPlaybackState
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled and forgotten so its result has nothing to
        // report to.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, the playlist state and the current index each time
        // the screen pauses.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records the flag; the object returned is the superclass's.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(instanceState);

        // Stored only while a lookup runs; onCreate takes its presence as the sign a lookup was in
        // progress.
        if (pendingTrack != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog, so reopening shows the same part of
        // the text.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share appears in the toolbar when room allows or is removed from the menu entirely.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and any deferred progress
        // request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument version gets the inflater and the filled menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first, then asks the manager to expand the playlist again
            // and logs the refresh.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140769");
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists.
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

            // Share text comes from the service's now-playing text when it has a track, from the
            // playlist's current item otherwise, and from the app name as the last resort.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. Example: text "Tune" on a
                    // remote item gives the listening_to text for "Tune", a space, then the item
                    // URI.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Covers a service with no usable text and no remote item, as well as a playlist
                // with no current item.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // Stopping asks the service through a stop intent; the item counts as handled even
            // when no service is known.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here, including the shuffle items, also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code applies its sound type to the stored track only when the first result is
        // granted; a cancelled prompt gives empty arrays and applies nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending fields are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the settings screen; the grant is
        // read back through canWriteSettings rather than from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continues to the storage step, which may show its own permission prompt
                    // before the sound is applied.
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ad and follows the manager's stored
        // status: EXPANDED re-runs the expansion, SAVED reloads with a one-day limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio140769_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the service this playlist and plays its current index, or 0 without a
                // playlist, using the music stream.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(serviceIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio140769");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist, the service moves to the previous
                    // track; otherwise only the local index moves and the rows redraw without
                    // starting playback. isPlayingCurrentPlaylist already ensures audioService is
                    // not null.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                // Toggles from the stored shuffle mode, not from the playlist field, and shows a
                // toast with the new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF; the button cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140769");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Determine if item is part of the playlist
        AudioItem item = null;
        // Positions outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            return;
        }
        // If item is available, use its name as menu title
        if (item != null) {
            // Each entry uses its group id as the action code and its item id as the track
            // position; onContextItemSelected reads both back.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires phone service, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position and the group id selects the action
        int position = item.getItemId();
        // Items with id -1 are not track entries and go straight to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            // Groups 1 to 3 set a sound; when system settings are writable they go straight to the
            // storage permission step, otherwise to the write-settings screen first, and both
            // steps store the code and position.
            switch (groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        // Sharing uses the same text builder as the share menu item, with the app
                        // name when the item yields nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The track is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads pendingTrack to start the lookup.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download & Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent gets a new request code from
                            // RequestCodes.next(); with flags 0 an equal intent under the same
                            // code would reuse an existing PendingIntent and its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // the manager's action prefix, the title when present and a
                            // PendingIntent that reloads the saved playlist; the cache service
                            // fires it once the download finishes.
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio140769_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio140769_PlaylistManager.createLoadIntent(this,
                                    "Radio140769_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent onDownloadFinished = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (onDownloadFinished != null) {
                                // The bound cache service gets the request directly; otherwise a
                                // DOWNLOAD start intent carries the same URI and completion
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, onDownloadFinished);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", onDownloadFinished);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio140769");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Enqueue for later download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues a download with no completion action, directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both groups play the track through playTrack and log the play.
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140769");
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is its current track.
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: {
                    // Clear download progress or cancel queue
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        // For the current track of the service's matching playlist, playback stops
                        // and the cached progress resets to 0; for any other row only the progress
                        // resets, which needs the cache service. The rows redraw only when
                        // something changed.
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    // Delete local file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, while every handled group returns true
                    // even when its checks let nothing happen.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track info dialog; the inflated view is kept in trackInfoView so
            // onSaveInstanceState and prepareTrackInfoDialog can reach its children.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear the flag, so a later save no longer
                                // records the dialog as open.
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

            // Id 3 is an indeterminate progress dialog shown while a lookup runs.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also stops the running task and removes the dialog, so the
                        // next lookup builds a new one; with no task running, cancelling does
                        // nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs call this on every show, so the track info is refilled from the fields
        // and the lookup restarts whenever the progress dialog appears.
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Fetch the live stream's metadata
                    if (hasNewHtml(item.uri)) {
                        // Live streams get their metadata fetched from the stream URI, unless that
                        // URI equals lastBadHtml, in which case the info dialog opens right away
                        // with unknown stream data.
                        pendingTrack = item;
                        Radio140769TrackInfoResultListener listener = new Radio140769TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    // Handle playlist track
                    pendingTrack = item;
                    // Other tracks are read through a callback tied to this activity and item,
                    // from assets or from the remote URI.
                    Radio140769TrackInfoLoadedCallback listener = new Radio140769TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        String uri = item.uri;
                        // Asset paths are joined to the playlist folder. Example: folder
                        // "Radio140769/radio_playlist_107" and uri "a.mp3" open
                        // "Radio140769/radio_playlist_107/a.mp3"; an empty folder leaves the uri
                        // unchanged.
                        String folder = (playlist != null ? playlist.folder : "Radio140769/radio_playlist_107");
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        try {
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // A missing asset clears the pending lookup and posts the fallback
                            // runnable instead of starting a task.
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio140769TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending track, the error runnable is posted instead.
                handler.post(new Radio140769TrackInfoErrorRunnable(this));
            }
        }
    }

    /** The track info dialog is filled from the trackInfo fields (onPrepareDialog and the track info pieces). */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is marked as showing and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream statistics and description each have a heading, a
                // divider and a text; all three are shown together when the value is non-empty and
                // set to GONE together otherwise, so empty sections take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // The saved scroll offset is restored only when a description is present,
                        // and the scroll is posted so it runs after layout, once the text height
                        // is known.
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
            }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared static helper.
        return Radio140769.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped; the receivers and the prev and next buttons use it to ignore a
        // different playlist.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showRefreshAction() {
        // With the menu item present, its action view expands now; otherwise
        // startProgressWhenReady defers the request to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Any deferred request is dropped as well, so a stale one is not replayed on the next menu
        // creation.
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Uses the application context, and the result returns as a PLAYLIST_EXPANDED broadcast or
        // an ERROR broadcast with a status.
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.action.EXPAND", // intent action
                null, // Uri
                getApplicationContext(), // Activity
                Radio140769_PlaylistManager.class); // Service
        // A playlist carrying folder, source, modes and id, with no tracks added here, is placed
        // in the manager's static slot before the service starts, so it is there when the intent
        // is handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio140769/radio_playlist_107";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio140769_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource array ids tell the manager where to read track files, titles,
        // descriptions and types; SAVE_AFTER_EXPANDING asks it to write the JSON file afterwards.
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140769_track_files);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140769_track_titles);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140769_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140769_track_types);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140769_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows the refresh progress until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity in all three listener roles; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140769);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by saveListPosition.
        restoreScrollPosition();

        // Restart audio playback if auto-play enabled
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            boolean samePlaylist;
            // The same auto-play rules as the service connection apply: play only when the service
            // is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The track request is consumed whether or not it played, and autoPlayOnStart is
                // cleared below as well.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPreferences() {
        // This named preferences file holds the shuffle and repeat modes and differs from the
        // activity's own file that getPreferences(MODE_PRIVATE) returns for the list position; the
        // two overloads are easy to mix up.
        return Radio140769.this.getSharedPreferences(
                "net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // valueOf turns the stored enum name back into the mode; with nothing stored, repeat is
        // OFF.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPreferences();
        // The stored mode wins; without one the playlist's mode is used, then the service's, and
        // SEQUENTIAL last.
        String stored = (sp != null ? sp.getString("PLAYLIST_MODE", null) : null);
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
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

    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Defaults to row 0 when no position was saved.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // The playlist's playback state name and current index are stored beside the
                    // row.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the pause continues.
                    editor.commit();
                }
            }
        }
    }

    private void syncPlaybackState() {
        // Does nothing unless the service holds a playlist matching this one.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is reloaded only while the cached view is null, as after playTrack or
                // onStop, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending tick is removed before posting, so repeated syncs keep a
                        // single once-a-second chain.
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

    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.action.SAVE", // intent action
                null, // Uri
                this, // Activity
                Radio140769_PlaylistManager.class); // Service
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140769_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent, which names the
        // target file.
        Radio140769_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Registered from onStart to onStop for the RINGTONE_SET and ERROR broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the new playlist goes to the
                // service when the service has none or its playlist matches the old one.
                boolean playNow = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                // A loaded playlist gets the stored repeat mode and the current shuffle mode, whatever
                // was stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio140769_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the field, gets the stored modes, carries over
                    // the service's position, redraws, and is saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Handed over even when syncServicePlaylist returned early; that covers a
                    // service with no playlist at all.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // The UI then catches up with the service, and the time starts blinking when
                    // the service is paused on this playlist.
                    syncPlaybackState();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without saving, since the expand request already asked
                // the manager to save; the refresh progress is hidden afterwards.
                boolean playNow = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio140769_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            } else if (!"net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio140769.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among error statuses only ERROR_EXPANDING is acted on, by hiding the refresh
                // progress; PLAYLIST_SAVED broadcasts are ignored.
                String value = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    /**
     * Turns audio service broadcasts into title, time, button and blink changes, and ignores all
     * of them unless the service holds this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return; // Some other playlist is playing.
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries a PlaybackState name that valueOf turns back into the enum.
                String value = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing goes through syncPlaybackState, which also restarts the
                    // once-a-second time updates.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows SEEK_POSITION, defaulting to 0, and the seek bar too when it
                // was found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. When the service is stopped and the
                // title holds real text, the new text is blanked instead; with the placeholder
                // already shown, the new text is used.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with their message when one is given.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * All state is read through this reference rather than the enclosing instance.
         */
        Radio140769 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache entry changed, which
            // onPostExecute turns into a redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service there is nothing to check, and the result stays
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so no row of this playlist counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so the cancel in onStop stops it
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag; a DOWNLOADED entry not yet
                                // flagged gets the flag when its file exists, otherwise it falls
                                // back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the same CacheItem fetched above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed,
                                // and only when downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Rows still marked PLAYING or STREAMING that are no longer
                                    // the service's current item are marked STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the service's matching playlist gets STREAMING
                            // or PLAYING while playing and PAUSED while paused; in any other state
                            // it is skipped.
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
                    // Without an audio service only the cached flags and DOWNLOADED states are
                    // checked against the files; play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries neither cached nor DOWNLOADED are left untouched and
                                    // do not count as changes.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only for an uncancelled run that changed something and while the
            // recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
