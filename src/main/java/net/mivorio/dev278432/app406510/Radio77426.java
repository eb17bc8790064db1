/*
 * Runs a screen that lists a playlist of radio streams and tracks built from resource arrays. It
 * plays them through a bound AudioService and follows their cache state through a bound
 * AudioCacheService. onStart binds both services and registers local broadcast receivers; onStop
 * saves the playlist, unbinds the services and unregisters the receivers. Between those calls, the
 * service connections and receivers keep the playlist, the play and pause buttons, the title text
 * and a blinking time display in step with the audio service. Expandable playlists are loaded or
 * rebuilt by Radio77426_PlaylistManager, which hands the result back through a static current
 * playlist and a broadcast. Context menu choices can set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, or fetch its details into a progress dialog
 * followed by an info dialog.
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
 * Implements the transport button click listener and the adapter's row-click and row-menu
 * callbacks. PlaylistAdapter therefore reports row taps to onItemClick and builds row menus
 * through onCreateContextMenu(ContextMenu, int); the resulting choices come back through
 * onContextItemSelected.
 */
public class Radio77426 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not resolved yet. onCreate looks the id up once through AppUtils, and both share
     * paths pass it to AppUtils.getAppName for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Request code (1, 2 or 3) and track index of a ringtone action that is waiting on a
     * permission prompt or the settings screen; -1 in either field means nothing is pending. Both
     * values survive the trip through the system screens and are cleared once the result is
     * handled or the prompt is dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Color of the transport icons and of the title and time text. applyThemeColor replaces this
     * starting value with the toolbar text color or a color passed in, and sets secondaryColor to
     * the theme's accent color derived from it.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * cacheBindRequested holds the result of bindService for the cache service, so onStop unbinds
     * only a bind that was accepted. cacheBound follows the connection callbacks.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * These flags decide which context menu entries appear for a row, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility the time text gets on the next blink; the blink runnable flips it after each use.
     */
    private boolean titleVisible = false;
    private TextView timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the thread
     * that may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. Whichever of onServiceConnected or setupAdapter first finds both the playlist and the
     * service present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list. It is replaced when a load or expansion broadcast arrives. It is
     * also replaced by the service's own instance when onServiceConnected finds a matching list
     * there, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Set only on a fresh start that was not opened from a notification. Track 0 then plays once
     * the service and playlist are both ready, unless the service is busy with this playlist.
     */
    private boolean autoPlay;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Uri of the last live stream whose details lookup returned nothing or unknown info. isNewHtml
     * compares against it, so that stream is not queried again. The value survives recreation
     * through the saved state.
     */
    volatile String lastHtml;
    /**
     * True when the resource track arrays need expanding by Radio77426_PlaylistManager. It
     * switches on loading from file, saving in onStop, and the refresh paths in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * refreshItem is the toolbar refresh item, or null before the menu exists or after the item
     * was removed. progressWhenReady asks for the spinner to start once the item exists.
     * needRefresh decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    private boolean retainingConfig;
    private CacheSession cacheLoader;
    private Radio77426.CacheSyncTask loadTask;
    /**
     * showingTrackInfo is true while the info dialog (id 2) is open. The track* strings below are
     * the text that dialog shows; they are saved and restored with the instance state, so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private String statusText;
    /**
     * Scroll offset of the info dialog's content. onSaveInstanceState captures it and
     * prepareTrackInfoView applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose details the progress dialog (id 3) is fetching. Non-null means a lookup has been
     * requested or is running, and trackInfoTask is the task doing that lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * These views are found by id on first use and cached. onStop clears trackTitleView and
     * seekBar, so they are looked up again after the activity restarts.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Runnable that the Blinker runs while playback is paused. Each run shows or hides the time
     * text and then flips titleVisible, so successive runs alternate and the time blinks. onStop
     * and the Preparing, Stopped and Playing states stop it and force the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible?View.VISIBLE:View.INVISIBLE);
                titleVisible = titleVisible?false:true;
            }
        }
    });
    /**
     * Connection to the AudioService. On connect it takes the service object from the binder's
     * reference, refreshes the now-playing views, and restarts the blink if this playlist is
     * paused there. It then reconciles playlists: an empty service gets this one, a service
     * holding a matching playlist gives its instance to the activity and the adapter, and any
     * other playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio77426.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio77426.this.serviceBound = true;
            Radio77426.this.updateNowPlaying();
            if(Radio77426.this.audioService != null) {
                if(Radio77426.this.isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = Radio77426.this.audioService.getPlaybackState();
                    if(state == AudioService.PlaybackState.Paused) {
                        if(Radio77426.this.blinker != null) {
                            Radio77426.this.blinker.start();
                        }
                    }
                }
            }

            if(Radio77426.this.playlist != null && Radio77426.this.audioService != null) {
                Playlist servicePlaylist = Radio77426.this.audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio77426.this.audioService.setPlaylist(Radio77426.this.playlist);
                    Radio77426.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio77426.this.audioService.setAutoPlay(false);
                } else if(Radio77426.this.playlist.matches(servicePlaylist)) {
                    Radio77426.this.playlist = servicePlaylist;
                    Radio77426.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Radio77426.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio77426.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or when it is paused on a different playlist. Example: the service is paused on
                // this playlist, so the result is false and a resumable pause is not replaced by a
                // restart.
                boolean canAutoPlay = Radio77426.this.audioService.isStopped() || Radio77426.this.audioService.isPaused() && !Radio77426.this.playlist.matches(Radio77426.this.audioService.getPlaylist());
                // A requested track wins over plain auto-play. Both flags are cleared even when
                // canAutoPlay is false, so each request fires at most once.
                if(Radio77426.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) Radio77426.this.playTrack(Radio77426.this.autoPlayTrack);
                    Radio77426.this.autoPlayTrack = -1;
                    Radio77426.this.autoPlay = false;
                } else if(Radio77426.this.autoPlay) {
                    if(canAutoPlay) Radio77426.this.playTrack(0);
                    Radio77426.this.autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio77426.this.serviceBound = false;
        }
    };
    /**
     * Connection to the AudioCacheService. On connect it switches the service's current file and
     * then asks it to load this screen's cache file when that file is available. On disconnect it
     * also drops cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio77426.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio77426.this.cacheBound = true;
            Radio77426.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio77426.this.cacheService.loadFileIfAvailable("Radio77426_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio77426.this.cacheBound = false;
            Radio77426.this.cacheLoader = null;
        }
    };

    /**
     * Builds the share line for a track: the title, then any of artist, album and year in
     * parentheses joined by ", ", then the uri for a remote track, all passed into
     * R.string.listening_to. Example: title Jazz, artist Ann, year 1999, remote uri u gives "Jazz
     * (Ann, 1999) u". Without a title the uri alone is used, remote or not. The result is an empty
     * string when there is no track, or neither title nor uri, so callers can fall back to the app
     * name.
     */
    private String buildShareText(AudioItem track) {
        String trackUri = "";
        String trackName = "";
        if(track != null) {
            trackName = track.title;
            if(trackName != null && trackName.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if(hasArtist) {
                        trackName = trackName + trackArtist;
                        if(hasAlbum) {
                            trackName = trackName + ", " + trackAlbum;
                        }
                        if(hasYear) {
                            trackName = trackName + ", " + trackYear;
                        }
                    } else if(hasAlbum) {
                        trackName = trackName + trackAlbum;
                        if(hasYear) {
                            trackName = trackName + ", " + trackYear;
                        }
                    } else if(hasYear) {
                        trackName = trackName + trackYear;
                    }

                    trackName = trackName + ")";
                }

                if(track.isRemote()) {
                    if(trackName.length() > 0) {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + track.uri;
                }

                trackUri = trackName;
            } else {
                trackName = track.uri;
                if(trackName != null && trackName.length() > 0) {
                    trackUri = track.uri;
                }
            }
        }

        // trackUri now holds the whole title line built above, not only the uri, and that line
        // becomes the format argument.
        String shareText = trackUri.length() > 0 ? this.getString(R.string.listening_to, trackUri) : "";
        return shareText;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held;
     * request codes 1, 2 and 3 pick the type. The code and index are stored first, so the
     * permission callback, the rationale dialog and onActivityResult can finish or cancel the same
     * action. When permission is already held, it acts at once and clears the stored pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            Object prompt;
            DialogInterface.OnClickListener cancelListener;
            // Explains first when the system asks for a rationale. The positive button makes
            // the real request with the stored code. The negative button, any other button,
            // or a cancel drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                prompt = this.getString(R.string.file_save_permission_request);
                cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio77426.this.pendingRequestCode = -1;
                                Radio77426.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77426.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77426.this.pendingRequestCode);
                                break;
                            default:
                                Radio77426.this.pendingRequestCode = -1;
                                Radio77426.this.pendingTrackIndex = -1;
                        }

                    }
                };
                this.showPermissionDialog((String) prompt, cancelListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio77426.this.pendingRequestCode = -1;
                        Radio77426.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt opens directly, and
                // onRequestPermissionsResult receives this requestCode.
                prompt = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, (String[]) prompt, requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing here but still clear the pending pair below.
            switch(requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks Radio77426_PlaylistManager to load the saved playlist file, passing the largest
     * accepted age in milliseconds. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second of these starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.action.LOAD", null, this, Radio77426_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77426_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        this.startService(intent);
    }

    /**
     * One click listener serves both buttons, so it tells them apart by its which argument. The
     * cancel listener covers a back press or any other cancel, which fires no button.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Result handler for a details lookup. It clears the lookup state at once; then, on the
     * handler's thread, it closes the progress dialog (id 3), fills the track* fields and opens
     * the info dialog (id 2). Artist, album and year are blanked for every result here, and the
     * description always comes from the item.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio77426.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // StreamInfo.unknown() is compared by reference, so only that exact object
                    // counts as no data.
                    if(streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        // Example: item title Radio One and song title Song gives "Radio One", a
                        // blank line, then "Song". An empty song title leaves just the item title.
                        Radio77426.this.trackTitle = streamInfo.getSongTitle().length() > 0?trackItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle():trackItem.title;
                        // A status of 0 reads as offline and any other value as online. The status
                        // line is followed by lines for listeners, peak, maximum and bitrate.
                        String status = (streamInfo.status != 0)?Radio77426.this.getString(R.string.metadata_status_online):Radio77426.this.getString(R.string.metadata_status_offline);
                        String currentListeners = Radio77426.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = Radio77426.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxListeners = Radio77426.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrate = Radio77426.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        String description = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                        Radio77426.this.trackShoutcast = description;
                    } else {
                        Radio77426.this.trackTitle = trackItem.title;
                        Radio77426.this.trackShoutcast = "";
                    }

                    Radio77426.this.trackArtist = "";
                    Radio77426.this.trackAlbum = "";
                    Radio77426.this.trackYear = "";
                    Radio77426.this.trackDescription = trackItem.description;
                    Radio77426.this.trackInfoScrollY = 0;
                    Radio77426.this.showingTrackInfo = true;
                    Radio77426.this.showDialog(2);
                    Radio77426.this.isNewHtml(trackItem.uri);
                }
            });
        }

    }

    /** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** New track fields are shown from the top, as showTrackInfo does. */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist (these may
     * be the same object). It stores the mode's name under PLAYLIST_MODE and toasts the message
     * when one is given. getPlaylistShuffleMode reads the stored name first, so the choice
     * outlives this activity.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Works like setPlaylistMode for repeat. The service is told through setRepeatMode rather than
     * by setting a field, and the name is stored under REPEAT_MODE for getPlaylistRepeatMode and
     * for playlists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Swaps play and pause. Pause is shown and play hidden only when visible is true and the
     * service is playing this playlist; every other case shows play. Example: with another
     * screen's playlist in the service, play stays visible here even when visible is true.
     */
    private void updatePlayButtons(boolean visible) {
        boolean isVisible = visible && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the uri is non-null and differs from lastHtml. A null uri counts as not new, so
     * onPrepareDialog skips the query for it and shows unknown info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the pending action, explains the request, and on OK opens the system screen for
     * modifying settings for this package with request code 50. On return, onActivityResult checks
     * canWriteSettings and resumes through setRingtoneWithPermission, which may still ask for
     * storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio77426.this.pendingRequestCode = -1;
                        Radio77426.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio77426.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio77426.this.pendingRequestCode = -1;
                        Radio77426.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio77426.this.pendingRequestCode = -1;
                Radio77426.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null and empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Colors the transport icons and the title and time text. The value -1 means take the text
     * color from the theme's toolbar_theme attribute; if that attribute resolves to 0, themeColor
     * keeps its current value. secondaryColor starts as themeColor and becomes the toolbar theme's
     * accent color when the attribute resolves. onCreate passes -1, and onToolbarSwatchReady
     * passes the swatch background color.
     */
    private void applyThemeColor(int toolbarColor) {
        int toolbarTheme;
        if(toolbarColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = toolbarColor;
            }
        } else {
            this.themeColor = toolbarColor;
        }

        this.secondaryColor = this.themeColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        // Each view is looked up and null-checked on its own, since the controls come from a
        // ViewStub that onCreate may not find.
        View view = this.findViewById(R.id.play);
        ImageView imageView = (ImageView)view;
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.pause);
        imageView = (ImageView)view;
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.track_title);
        TextView textView = (TextView)view;
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        view = this.findViewById(R.id.time_current);
        textView = (TextView)view;
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        view = this.findViewById(R.id.stop);
        imageView = (ImageView)view;
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks the request and hands the work to SetRingtoneService. A long toast is shown instead
     * when external storage is not mounted, there is no playlist, the index gives no item, the
     * item is a live stream, or a ringtone is asked for on a device without telephony. The service
     * receives the track, the playlist folder and the RingtoneManager type; its outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem track = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                track = this.playlist.getItem(trackIndex);
            }

            if(track != null) {
                if(track.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds and caches the time view on first use; text is dropped while that view does not exist.
     */
    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            View view = this.findViewById(R.id.time_current);
            this.timeCurrentView = (TextView)view;
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Makes trackIndex current in the playlist. If the adapter has an item there and the service
     * is connected, it gives the service this playlist and starts it with the play action and the
     * index. Clearing trackTitleView makes the next updateNowPlaying set the title again. If the
     * connection is not bound, the same intent is used to bind it; otherwise the views refresh at
     * once.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so nothing plays before setupAdapter has attached one.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if(adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }

        if(currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * statusText keeps the last text even while the view is missing. It is saved in the instance
     * state and compared with the no-track string by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            View view = this.findViewById(R.id.track_title);
            this.trackTitleView = (TextView)view;
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or
     * TYPE_ALARM (4). The value 3 and every other value reach the throwing branch, so callers must
     * pass one of those three types, not the request codes 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
        }

        String name = this.getString(id);
        return name;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the four track resource arrays. A template playlist
     * carrying the folder, source, modes and this class name as its id is handed over through the
     * static setCurrentPlaylist before the request is sent. SAVE_AFTER_EXPANDING asks the manager
     * to write the result to the playlist file. The refresh spinner runs until PLAYLIST_EXPANDED,
     * or an ERROR_EXPANDING status, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77426/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistShuffleMode();
        // The template's repeat mode is OFF; PlaylistManagerReceiver applies the stored repeat
        // mode when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio77426_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77426_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77426_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77426_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77426_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77426_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and later only swaps its playlist, then scrolls
     * to the saved position. With the service connected, it runs the same one-time auto-play as
     * onServiceConnected: a requested track first, else track 0 when autoPlay is set. Either plays
     * only when the service is stopped, or paused on another playlist.
     */
    private void setupAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77426);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without any auto-play request there is nothing to clear, so it returns
                    // early.
                    if(!this.autoPlay) {
                        return;
                    }

                    boolean isPlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlay = false;
            }
        }

    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position and
     * player state go to the activity's own file through getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored mode comes first; Enum.valueOf throws IllegalArgumentException if the stored name
     * is no constant. Without a stored mode it falls back to the playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        String storedMode = (prefs != null)?prefs.getString("PLAYLIST_MODE", null):null;
        if(storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Gives the stored REPEAT_MODE name as an enum value, or OFF when nothing is stored.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        String storedMode = (prefs != null)?prefs.getString("REPEAT_MODE", null):null;
        return (storedMode != null)?Playlist.RepeatMode.valueOf(storedMode):Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row index saveListState stored, or row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstItem);
            }
        }

    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
     * row is fully visible, and that is stored as 0. Called from onPause and before a refresh.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist that Playlist.matches accepts for this one, which
     * need not be the same object. It gates the playback broadcasts, the now-playing refresh, and
     * whether prev and next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) this returns true without asking; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // If there is no TelephonyManager, the device counts as having telephony. Only
        // PHONE_TYPE_NONE counts as none, which blocks setting a ringtone.
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only and every other state count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner later. The flag is kept across
     * recreation by the saved state.
     */
    private void startRefreshSpinner() {
        boolean postStart = true;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            postStart = false;
        }

        this.progressWhenReady = postStart;
    }

    /**
     * Collapses the spinner and drops any start still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track when it is the same list
    private void updateServicePlaylist(Playlist newList) {
        if(this.audioService != null && newList != null) {
            Playlist existingPlaylist = this.audioService.getPlaylist();
            if(existingPlaylist != null) {
                Playlist.prepare();
                // If the service holds another instance than the new list, and not the same
                // playlist either, the service is left untouched.
                if(!existingPlaylist.isEqualTo(newList)) {
                    if(!existingPlaylist.matches(newList)) {
                        return;
                    }

                    // Keeps the service's current index when it still points at the item the
                    // service is playing. Otherwise it looks that item up in newList, first with
                    // indexOf and then by uri. Example: the old list's index is 3 but the
                    // service's item sits at 5 in the new list, so newList's current index becomes
                    // 5. An item that is not found leaves newList's index as it was.
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if(currentTrack != null) {
                            currentIndex = newList.indexOf(currentTrack);
                            if(currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so handing it over does
                // not reset what the player is doing.
                newList.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Row tap from the adapter: a negative position is ignored; any other position plays that row
     * and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            String event = getAnalyticsEvent();
            String activity = this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio77426");
        }

    }

    /**
     * Builds a row's menu. The group id names the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row index, which onContextItemSelected reads
     * back. The ringtone entry also needs telephony. An invalid index gets no header and no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null) {
            boolean indexValid = this.playlist.isValidIndex(index);
            if(indexValid) {
                AudioItem track = this.playlist.getItem(index);
                if(track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(this.ringtoneAllowed && this.hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationAllowed) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmAllowed) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareAllowed) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Refreshes the title, time and buttons from the service, and only when it plays this
     * playlist. The title is set only while trackTitleView is null, which playTrack and onStop
     * arrange; at other times the broadcasts keep it current. While the service plays,
     * progressUpdater is scheduled one second out, after any copy already queued on the time view
     * is removed.
     */
    private void updateNowPlaying() {
        if(this.audioService != null) {
            if(this.isPlayingThisPlaylist()) {
                if(this.audioService.hasTrack()) {
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if(seekPosition != -1) {
                        String display = TimeFormatter.format(seekPosition);
                        this.setTimeText(display);
                    } else {
                        this.setTimeText("0:00");
                    }

                    if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayButtons(isPlaying);
            }

        }
    }

    /**
     * Hands the current playlist over through the static setCurrentPlaylist and then asks the
     * manager to save it to Radio77426_playlist.json. The playlist is set before the save request
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.action.SAVE", null, this, Radio77426_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77426_playlist.json");
        Radio77426_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the settings screen (code 50). With write access and a pending
     * action it runs setRingtoneWithPermission again; without access it drops the pending action.
     * Every code, 50 included, is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play hands this playlist to the service and
     * plays its current index (0 without a playlist); pause and stop only send service actions.
     * Prev and next go to the service only when it plays this playlist; otherwise they move the
     * playlist's own current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null)?this.playlist.getCurrentIndex():0;
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    this.startService(intent);
                    String event = getAnalyticsEvent();
                    String activity = this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77426");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns into SHUFFLE; any other mode, SHUFFLE included, turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistShuffleMode();
                String message;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistMode(shuffleMode, message);
                    return;
                }

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = this.getString(R.string.audio_shuffle_is_off);
                this.setPlaylistMode(shuffleMode, message);
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. It starts
                // from OFF when there is no playlist or no mode set. The ONE_TRACK branch returns
                // instead of breaking, which ends the method the same way because nothing follows
                // the switch.
                Playlist.RepeatMode currentMode = (this.playlist != null && this.playlist.repeatMode != null)?this.playlist.repeatMode:Playlist.RepeatMode.OFF;
                switch(currentMode) {
                    case OFF:
                        currentMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(currentMode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        currentMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(currentMode, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        currentMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(currentMode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches on the group id, with the row index taken from the item id. An item id of -1 and
     * unknown groups go to the superclass; every handled group returns true, even when a check
     * stops it from acting. Groups 1 to 3 first check for system-settings write access: with it
     * they go on to the storage permission step, and without it to the settings screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem track;
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Uses the buildShareText line, or "listening to" the app name when that line is
            // empty, and sends it as plain text.
            case 4:
                if(this.shareAllowed) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        track = this.playlist.getItem(index);
                        if(track != null) {
                            String shareText = this.buildShareText(track);
                            if(shareText.length() == 0) {
                                String appName = AppUtils.getAppName(this, this.appNameResId);
                                shareText = this.getString(R.string.listening_to, appName);
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if(track != null) {
                        this.trackInfoItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when the download is done. A PLAY intent for
            // AudioService carries the index, player type, playlist id, manager prefix, title and
            // a PendingIntent that reloads the playlist file. That intent is wrapped in a
            // PendingIntent and passed to the cache service: directly when the service is bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY set. Live streams and items that
            // cannot be downloaded are skipped.
            case 11:
                if(this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so each PendingIntent built here
                        // takes its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = track.title;
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if(playlist != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77426_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio77426_PlaylistManager.createLoadIntent(this, "Radio77426_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent trackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if(trackIntent != null) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(track.uri, false, true, trackIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", trackIntent);
                                this.startService(cacheIntent);
                            }

                            String event = getAnalyticsEvent();
                            String activity = this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77426");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download as group 11, but without auto-play and without a play intent.
            case 12:
                if(this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.downloadDefault(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancels a track's download. This needs the bound cache service; there is no intent
            // route here.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    track = this.playlist.getItem(index);
                    if(track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
            case 15:
                this.playTrack(index);
                String event = getAnalyticsEvent();
                String activity = this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77426");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Resets a track's stored cache progress to 0. If the row is the service's current
            // track, playback is stopped first. Without a bound cache service only that stop
            // happens, and the list is redrawn only when something was stopped or reset.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        removed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        removed = true;
                    }

                    if(removed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, through the bound cache service or otherwise
            // through a DELETE intent.
            case 19:
                if(this.playlist != null) {
                    track = this.playlist.getItem(index);
                    if(track != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            this.startService(cacheIntent);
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
     * Sets up the views, restores the dialog and refresh state, then builds or requests the
     * playlist. The controls are inflated from a ViewStub before the buttons are looked up, so
     * that order matters. When the playlist manager is idle, an expandable playlist is loaded from
     * its file; otherwise the playlist is built at once from the track resource arrays. When the
     * manager is busy, its broadcast will deliver the list, and only the spinner is restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77426_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        // The stub may be absent; then the buttons below are not found, and each later use checks
        // for null.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if(inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            View imagePlay = this.findViewById(R.id.play);
            this.playButton = (ImageButton)imagePlay;
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            View imagePause = this.findViewById(R.id.pause);
            this.pauseButton = (ImageButton)imagePause;
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            View imageStop = this.findViewById(R.id.stop);
            this.stopButton = (ImageButton)imageStop;
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        boolean fromNotification = false;
        if(activityIntent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not play it again.
            // fromNotification is read every time and keeps autoPlay off.
            if(savedInstanceState == null) this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlay = savedInstanceState == null && !fromNotification;
        if(!Radio77426_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77426_track_types, R.array.Radio77426_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist up to one day old is reused unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the playlist here at once and attaches the
                // adapter, so no broadcast is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77426/radio_playlist_1";
                expander = expander.addTracks(this, R.array.Radio77426_track_files, R.array.Radio77426_track_titles, R.array.Radio77426_track_descriptions, R.array.Radio77426_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        } else {
            // While a load or expansion runs, a fresh start works out expandability again; a
            // recreated activity keeps the restored values.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77426_track_types, R.array.Radio77426_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Radio77426_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys set the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the current rotation is kept in screenRotation.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.screenRotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the info dialog, whose view is inflated here and kept
     * in trackInfoView for prepareTrackInfoView, and 3 is an indeterminate progress dialog. Each
     * is kept until removeDialog, and onPrepareDialog runs on every showDialog. OK or cancel on
     * the info dialog clears showingTrackInfo, so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio77426.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio77426.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                String message = this.getString(R.string.getting_track_info);
                dialog = progress;
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a new one. With no task running, cancelling
                // does nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Radio77426.this.trackInfoTask != null) {
                            Radio77426.this.trackInfoTask.cancel(true);
                            Radio77426.this.trackInfoTask = null;
                            Radio77426.this.trackInfoItem = null;
                            Radio77426.this.removeDialog(3);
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
     * Inflates the menu, then either pins share as an always-visible icon or removes it. The
     * refresh item is kept only while needRefresh is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu activityMenu) {
        boolean result = true;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, activityMenu);
        if(this.shareMenuShown) {
            MenuItem item = activityMenu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            activityMenu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshItem = activityMenu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            activityMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, activityMenu, result);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup means its onPostExecute does not run for this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Repeat items count as
     * handled only when there is a playlist. Shuffle items apply the mode but leave processed
     * false, so the superclass result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                processed = true;
                this.saveListState();
                this.expandPlaylist();
                String event = getAnalyticsEvent();
                String activity = this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77426");
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            // Share text comes from the service's now-playing text, passed into listening_to
            // unless it equals the no-track string, followed by the uri of a remote current item.
            // Without a service track it comes from buildShareText for the playlist's current
            // item, and if still empty, from listening_to with the app name. Example: now-playing
            // text S for a remote item at u gives the listening_to text for S, a space, then u.
            case R.id.share:
                processed = true;
                String trackName = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String shareText = this.audioService.getNowPlayingText();
                    if(shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, shareText);
                        trackName = shareText;
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(trackName.length() > 0) {
                            trackName = trackName + " ";
                        }

                        trackName = trackName + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    String shareText = this.buildShareText(track);
                    trackName = shareText;
                }

                if(trackName.length() == 0) {
                    String appName = AppUtils.getAppName(this, this.appNameResId);
                    String shareText = this.getString(R.string.listening_to, appName);
                    trackName = shareText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackName);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                processed = true;
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /** Fills the track info view (dialog 2) from the track fields; onPrepareDialog does it for dialog 2. */
    void prepareTrackInfoView() {
                // Runs only while the info dialog should be open. Each of the five sections
                // (artist, album, year, stream details, description) shows its heading, divider
                // and text only when its field is non-empty; otherwise all three are GONE. The
                // title always shows, with a fallback string.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackArtist != null && this.trackArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackYear != null && this.trackYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackDescription != null && this.trackDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posting waits until the view has been laid out, so scrollTo has
                            // content height to work with. The offset is restored only in this
                            // branch.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio77426.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * For dialog 3, starts the lookup for trackInfoItem. A live stream uses StreamInfoTask, unless
     * its uri equals lastHtml, in which case unknown info is shown at once. An asset is opened
     * from the playlist folder and read by AssetInfoTask; anything else goes to RemoteInfoTask.
     * Results come back through showTrackInfo or Radio77426TrackInfoLoadedCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                prepareTrackInfoView();
                break;
            case 3:
                // Copied into a final local so the listener keeps this item even if trackInfoItem
                // changes before the result arrives.
                final AudioItem requestedItem = this.trackInfoItem;
                if(requestedItem != null) {
                    StreamInfoTask.ResultListener resultHandler;
                    if(requestedItem.type.isLiveStream()) {
                        if(this.isNewHtml(requestedItem.uri)) {
                            resultHandler = new StreamInfoTask.ResultListener() {
                                public void onStreamInfo(StreamInfo result) {
                                    // Remember a stream that gave no status so it is not queried again
                                    if(result == null || result == StreamInfo.unknown()) {
                                        Radio77426.this.lastHtml = requestedItem.uri;
                                    }
                                    Radio77426.this.showTrackInfo(requestedItem, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(requestedItem.uri);
                        } else {
                            this.showTrackInfo(requestedItem, StreamInfo.unknown());
                        }
                    } else {
                        TrackInfoCallback trackHandler = new Radio77426TrackInfoLoadedCallback(this, requestedItem);
                        if(requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackHandler);
                            this.trackInfoTask = assetTask;

                            try {
                                String assetPath = requestedItem.uri;
                                // Example: folder Radio77426/radio_playlist_1 and uri a.mp3 give
                                // Radio77426/radio_playlist_1/a.mp3; an empty folder leaves the
                                // uri as it is.
                                String folder = this.playlist != null ? this.playlist.folder : "Radio77426/radio_playlist_1";

                                if(folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // AssetManager.openFd throws an IOException for a missing asset or
                                // a compressed one, and the catch below handles that.
                                AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal is posted so it runs after the current prepare step
                                // has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio77426.this.removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackHandler);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(requestedItem.uri);
                        }
                    }
                } else if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio77426.this.removeDialog(3);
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
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, and pendingTrackIndex holds
        // the track index.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared whatever the result, a denial included.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it refreshes ads and brings the list up to date from the manager's
     * last status. EXPANDED starts a new expansion; SAVED reloads the file if it is at most one
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77426_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The scroll offset is read from
     * the live view only while the info dialog shows; otherwise the key is left out and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, and binds
     * the cache service once. It registers three local receivers (playback, ringtone, playlist
     * manager) when they are not registered yet; onStop undoes each of these. It ends by
     * refreshing the now-playing views from the service reference it holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheBindRequested) {
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77426.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if(this.audioReceiver == null) {
            IntentFilter trackFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            trackFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            trackFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            trackFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            trackFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            trackFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, trackFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync task and unbinds both services. It stops the blink with the time left visible
     * and unregisters and drops the receivers, so onStart registers new ones. It also drops the
     * cached title and seek views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio77426_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if(this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheBound = false;
            this.cacheService = null;
        }
        if(this.blinker != null) {
            this.blinker.stop();
            if(this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatchColor of -1 means no swatch, so the controls keep their background. bgColor goes to
     * applyThemeColor, where -1 selects the theme's toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bgColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(bgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache service's records for each playlist track in line with
     * the files on disk and, when the audio service is known, with playback. Its Boolean result
     * tells onPostExecute whether to redraw the list. The loop checks isCancelled for every track,
     * so cancelling the task in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77426 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean changed = Boolean.valueOf(false);
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean allowDownloads = NetworkState.isStorageAvailable();
                boolean allowStreaming = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentTrack = playingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem track = this.activity.playlist.getItem(trackIndex);
                        if(track != null) {
                            String trackPath = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            CacheItem item;
                            boolean exists;
                            // A record marked cached whose file is missing loses its cached flag;
                            // the file check is skipped, and counts as missing, when storage is
                            // unavailable. A DOWNLOADED record gets the flag when its file exists
                            // and falls back to NONE otherwise; either way the list is marked for
                            // a redraw.
                            if(this.activity.cacheService.isTracked(trackPath)) {
                                item = this.activity.cacheService.getCacheItem(trackPath);
                                if(item.cached) {
                                    exists = false;
                                    if (allowDownloads && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedPath(item.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if (!exists) {
                                        this.activity.cacheService.setItemFlag(trackPath, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if (allowDownloads && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedPath(item.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if (exists) {
                                        this.activity.cacheService.setItemFlag(trackPath, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the record fetched before the updates above.
                                // QUEUED tracks start downloading when the network is up and the
                                // track can be downloaded. PLAYING or STREAMING tracks that are no
                                // longer the current track become STOPPED.
                                CacheItem.CacheState status = item.state;
                                if (allowStreaming && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the playing service gets STREAMING or PLAYING,
                            // depending on isStreaming, or PAUSED. A stopped service leaves that
                            // record as it is.
                            if(playingPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left untouched.
                    int trackCount = this.activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem track = this.activity.playlist.getItem(trackIndex);
                        if(track != null) {
                            String trackPath = track.uri;
                            if(this.activity.cacheService.isTracked(trackPath)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(trackPath);
                                boolean exists;
                                if(item.cached) {
                                    exists = false;
                                    if(allowDownloads && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedPath(item.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if(!exists) {
                                        this.activity.cacheService.setItemFlag(trackPath, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(allowDownloads && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(this.activity.cacheService.getCachedPath(item.fileName))).exists()) {
                                        exists = true;
                                    }

                                    if(exists) {
                                        this.activity.cacheService.setItemFlag(trackPath, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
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

        /**
         * Redraws the list only after a pass that changed something, was not cancelled, and still
         * has a list view.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles the playlist manager's results. LOADED applies the stored repeat mode and the
     * current shuffle mode to the handed-over list, moves the service onto it, shows it, saves it,
     * and restarts the blink if this playlist is paused. NOT_LOADED starts an expansion instead.
     * EXPANDED does the same as LOADED without the save and then stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isAudioPlaying;
            if("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. It is false when
                // there is no service, or when the service holds some other non-null playlist; it
                // is true when the service's playlist is null or matches this one. Later the
                // service is pointed at the new list even if updateServicePlaylist left it alone.
                isAudioPlaying = true;
                if(Radio77426.this.audioService == null || Radio77426.this.audioService.getPlaylist() != null && !Radio77426.this.audioService.getPlaylist().matches(Radio77426.this.playlist)) {
                    isAudioPlaying = false;
                }

                // A loaded list gets the stored repeat mode and the current shuffle mode.
                Playlist.RepeatMode repeatField = Radio77426.this.getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleField = Radio77426.this.getPlaylistShuffleMode();
                Playlist newList = Radio77426_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    newList.repeatMode = repeatField;
                    newList.shuffleMode = shuffleField;
                    Radio77426.this.updateServicePlaylist(newList);
                    Radio77426.this.playlist = newList;
                    Radio77426.this.setupAdapter();
                    // The loaded list is saved back at once, and that also makes it the manager's
                    // current playlist.
                    Radio77426.this.savePlaylist();
                    if(isAudioPlaying) {
                        Radio77426.this.audioService.setPlaylist(Radio77426.this.playlist);
                        Radio77426.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    Radio77426.this.updateNowPlaying();
                    if(Radio77426.this.audioService != null) {
                        AudioService.PlaybackState state = Radio77426.this.audioService.getPlaybackState();
                        if(Radio77426.this.isPlayingThisPlaylist() && state == AudioService.PlaybackState.Paused && Radio77426.this.blinker != null) {
                            Radio77426.this.blinker.start();
                        }
                    }
                }
            } else if("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77426.this.expandPlaylist();
            } else if("net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isAudioPlaying = true;
                if(Radio77426.this.audioService == null || Radio77426.this.audioService.getPlaylist() != null && !Radio77426.this.audioService.getPlaylist().matches(Radio77426.this.playlist)) {
                    isAudioPlaying = false;
                }

                Playlist.RepeatMode repeatField = Radio77426.this.getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleField = Radio77426.this.getPlaylistShuffleMode();
                Playlist newList = Radio77426_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    Radio77426.this.playlist = newList;
                    Radio77426.this.playlist.repeatMode = repeatField;
                    Radio77426.this.playlist.shuffleMode = shuffleField;
                    Radio77426.this.updateServicePlaylist(Radio77426.this.playlist);
                    Radio77426.this.setupAdapter();
                    if(isAudioPlaying) {
                        Radio77426.this.audioService.setPlaylist(Radio77426.this.playlist);
                        Radio77426.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                // The spinner stops even when no expanded list was handed over.
                Radio77426.this.stopRefreshSpinner();
            } else if(!"net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio77426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR, only the ERROR_EXPANDING status acts, by stopping the spinner;
                // PlaylistStatus.valueOf throws for a name that is no constant.
                String playlistStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio77426.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * buttons, blink, time and title for the new state and then redraws the list. POSITION_CHANGED
     * moves the seek bar and the time text, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio77426.this.isPlayingThisPlaylist()) {
                if("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf needs the exact state name; a missing or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    View seekBarView;
                    switch(state) {
                        // Preparing shows the now-playing text and the pause button and resets the
                        // time to 0:00.
                        case Preparing:
                            if(Radio77426.this.audioService != null) {
                                Radio77426.this.setTrackTitle(Radio77426.this.audioService.getNowPlayingText());
                            }

                            Radio77426.this.updatePlayButtons(true);
                            if(Radio77426.this.blinker != null && Radio77426.this.timeCurrentView != null) {
                                Radio77426.this.blinker.stop();
                                Radio77426.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio77426.this.seekBar != null) {
                                Radio77426.this.seekBar.setProgress(0);
                            }

                            Radio77426.this.setTimeText("0:00");
                            break;
                        // Stopped resets the position and the buttons. It blanks the title unless
                        // the title already reads the no-track text.
                        case Stopped:
                            if(Radio77426.this.seekBar == null) {
                                seekBarView = Radio77426.this.findViewById(R.id.seekbar);
                                Radio77426.this.seekBar = (SeekBar)seekBarView;
                            }

                            if(Radio77426.this.seekBar != null) {
                                Radio77426.this.seekBar.setProgress(0);
                            }

                            Radio77426.this.setTimeText("0:00");
                            Radio77426.this.updatePlayButtons(false);
                            if(Radio77426.this.blinker != null && Radio77426.this.timeCurrentView != null) {
                                Radio77426.this.blinker.stop();
                                Radio77426.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio77426.this.statusText != null && !Radio77426.this.statusText.equals(Radio77426.this.getString(R.string.no_track))) {
                                Radio77426.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio77426.this.updateNowPlaying();
                            Radio77426.this.updatePlayButtons(true);
                            if(Radio77426.this.blinker != null && Radio77426.this.timeCurrentView != null) {
                                Radio77426.this.blinker.stop();
                                Radio77426.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the time text blinking.
                        case Paused:
                            Radio77426.this.updatePlayButtons(false);
                            if(Radio77426.this.blinker != null) {
                                Radio77426.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio77426.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio77426.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        Radio77426.this.seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        Radio77426.this.setTimeText(text);
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        Radio77426.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text that arrives
                    // while the service is stopped is blanked, unless the title currently reads
                    // the no-track string, in which case the text is shown.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio77426.this.getString(R.string.no_track);
                    } else {
                        AudioService.PlaybackState currentState = null;
                        if(Radio77426.this.audioService != null) {
                            currentState = Radio77426.this.audioService.getPlaybackState();
                        }

                        if(currentState == AudioService.PlaybackState.Stopped && Radio77426.this.statusText != null && !Radio77426.this.statusText.equals(Radio77426.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    Radio77426.this.setTrackTitle(nowPlayingText);
                } else if(!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio77426.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Polls the service's position once a second while it plays and updates the seek bar, when one
     * has been found, and the time text. It posts itself again on the seek bar or the time view,
     * and stops once the service no longer plays. A position of -1 shows 0:00, and ProgressBar
     * clamps the -1 progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio77426.this.audioService != null) {
                if(Radio77426.this.seekBar != null) {
                    int position = Radio77426.this.audioService.getPosition();
                    if(position != -1) {
                        Radio77426.this.seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        Radio77426.this.setTimeText(text);
                    } else {
                        Radio77426.this.seekBar.setProgress(position);
                        Radio77426.this.setTimeText("0:00");
                    }

                    if(Radio77426.this.audioService.isPlaying()) {
                        Radio77426.this.seekBar.postDelayed(Radio77426.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio77426.this.audioService.getPosition();
                    if(position != -1) {
                        String text = TimeFormatter.format(position);
                        Radio77426.this.setTimeText(text);
                    } else {
                        Radio77426.this.setTimeText("0:00");
                    }

                    if(Radio77426.this.audioService.isPlaying()) {
                        Radio77426.this.timeCurrentView.postDelayed(Radio77426.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
}
