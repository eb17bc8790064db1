/*
 * Runs a radio playlist screen: it shows a Playlist in a RecyclerView and plays it through a bound
 * AudioService, with an AudioCacheService bound alongside for downloads and cached files. Commands
 * go to the player as startService intents, and the player's state comes back as local broadcasts
 * that update the title, time, seek bar and play/pause buttons. The playlist is either built in
 * place from resource arrays or loaded and expanded by the playlist manager service. The manager's
 * broadcasts hand each new list to the adapter and, through syncServicePlaylist, to the player.
 * onStart binds both services and registers three receivers, and onStop saves the list and undoes
 * them.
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
 * Serves as the click listener for the play, pause and stop buttons and as both listeners
 * PlaylistAdapter needs, which is why refreshPlaylistAdapter passes this three times. Playback
 * commands reach the AudioService as intents through startService, while reads such as position,
 * state and the current playlist use the bound instance directly.
 */
public class Radio112699 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** The bound player AudioService instance. */
    private AudioService audioService;
    /** A flag indicating whether the activity is bound to the player AudioService. */
    private boolean serviceBound = false;
    /** A flag indicating whether the activity is in the process of binding to the player
     * AudioService. */
    private boolean serviceBinding = false;
    /** Whether the alarm sound item is offered in the context menu. */
    private boolean alarmAllowed = false;
    /** Whether the notification sound item is offered in the context menu. */
    private boolean notificationAllowed = false;
    /** Whether the ringtone item is offered in the context menu. */
    private boolean ringtoneAllowed = false;
    /** Whether the share item is offered in the context menu. */
    private boolean shareAllowed = true;
    /** A flag indicating whether the share menu item should be shown. */
    private boolean showShareMenu = true;

    /**
     * Both are set in onCreate. The adapter on recyclerView is made lazily by
     * refreshPlaylistAdapter, so code here that reaches it through getAdapter() tests the result
     * for null before use.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** The audio items shown by this activity. */
    private Playlist playlist;
    private CacheSession progressTask;
    /**
     * Kept by onCreateOptionsMenu when the refresh action stays in the menu, and null otherwise.
     * showRefreshProgress and hideRefreshProgress expand or collapse its action view. While it is
     * null, a request to show progress is parked in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * The title, time and seek bar views are looked up on first use by setTrackTitle,
     * setCurrentTimeText and resetProgress. onStop nulls trackTitleView and seekBar, and
     * updateNowPlaying treats a null trackTitleView as a cue to fetch the now playing text again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The text last given to setTrackTitle, kept even when the view is absent. It is saved in
     * instance state and put back in onCreate. The Stopped and now playing branches of
     * AudioServiceReceiver compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Vibrant toolbar color from onToolbarSwatchReady, painted onto the music controls background.
     */
    private int toolbarColor;

    /**
     * Each receiver is created and registered with broadcastManager in onStart, and unregistered
     * and set to null in onStop, so a non-null field means it is registered. cacheTask is
     * cancelled and dropped in onStop as well.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Radio112699.CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;

    private static boolean updatesEnabled = true;

    /**
     * cacheBound follows the cache connection callbacks, while cacheBindRequested follows the bind
     * request made in onStart and decides whether onStop unbinds.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested;

    /** The bound audio cache service. */
    private AudioCacheService audioCacheService;

    /**
     * The visibility the blinker applies on its next tick, and each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's queue. The info fetch callbacks
     * go through it to remove the progress dialog and show the info dialog.
     */
    private final Handler handler = new Handler();

    /** Toggles the visibility of the current time while playback is paused. */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // While paused, each tick applies blinkVisible and then flips it, so the current time
            // alternates between shown and hidden about as often as the Blinker fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Display rotation read at the end of onCreate, and -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the AutoPlayTrack extra on a fresh launch only, and -1 means
     * none. Whichever of onServiceConnected or refreshPlaylistAdapter first finds both a playlist
     * and the service consumes it and resets it to -1, so a reconnect or a later playlist reload
     * does not start playback again.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification, and asks for row 0 to play
     * when the player is free. It is cleared once used, the same way as autoPlayTrack.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * in onPause.
     */
    private boolean configChanging;
    /**
     * True when the tracks come through the playlist manager service rather than being built in
     * place. onStop saves and onRestart re-syncs only such playlists, and the flag is kept across
     * recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu shows
     * the progress once refreshItem is found, and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and kept in instance state.
     */
    private boolean needRefreshAction;


    /**
     * The ringtone action (1 ringtone, 2 notification sound, 3 alarm) and the row waiting on a
     * permission, or -1 for none. They survive the round trip through the settings screen or the
     * permission request, and each refusal, cancel and final result sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the bind from onStart or playTrack completes. It settles which Playlist object
        // the screen and the service share, then applies any pending autoplay request.
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // audioService is tested for null below before use, and updateNowPlaying checks it
            // itself.
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBinding stays set here, and onStop clears both flags when it unbinds.
            serviceBound = true;

            updateNowPlaying();

            // A service already paused on this playlist makes the time blink at once, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // With no local playlist yet, the service is left alone and autoplay waits.
            // refreshPlaylistAdapter applies the same autoplay rule once the playlist manager
            // delivers the list.
            if (playlist == null || audioService == null) {
                return;
            }
            final Playlist servicePlaylist = audioService.getPlaylist();

            // If the service has a non-empty playlist, use it when it is ours
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // Adopting the service's instance when it matches lets the adapter show the
                // current index and the modes the service changes. A non-empty service playlist
                // that does not match is left in place, so the service keeps playing it.
                if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // STREAM_MUSIC is the same player type value this activity puts in every PLAYER_TYPE
                    // extra. Keep the two in step.
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // Otherwise, hand our playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
            }
            // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both are cleared so that
            // a later reconnect does not start playback again. The same rule as in
            // refreshPlaylistAdapter applies: playback that is already running is never taken over.
            final boolean canAutoPlay = audioService.isStopped()
                || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
            // autoPlayTrack is consumed even when canAutoPlay is false, and autoPlayOnStart is
            // cleared with it, so an explicit row never falls through to row 0.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
                return;
            }
            if (autoPlayOnStart) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. audioService keeps the old reference until onDestroy, or
            // until a new connection replaces it.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Runs on every connect, and onStop unbinds, so these two file calls repeat each time
            // the screen comes back to the foreground.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio112699_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService is left as it is here, and onStop is where it is set to null.
            cacheBound = false;
            progressTask = null;
        }
    };

    /**
     * Updates the player progress and reschedules itself every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // One tick of the progress loop. A position of -1 from the service shows as 0:00. The
            // tick posts itself again one second later only while the service reports playing, so
            // a pause or stop ends the loop, and updateNowPlaying restarts it.
            if (audioService == null) {
                return;
            }
            // With a seek bar, both the bar and the time are set and the next tick is posted on
            // the bar. Without one, only the time text is set and the tick is posted on the time
            // view.
            if (seekBar != null) {
                final int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                } else {
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText("0:00");
                }

                // update 1s later
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            if (audioService != null) {
                final int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                } else {
                    setCurrentTimeText("0:00");
                }

                // update 1s later
                if (audioService.isPlaying()) {
                    // setCurrentTimeText just looked up currentTimeView, so it is set whenever the
                    // layout has a time_current view.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looked up on first use. updatePlayPauseButtons shows exactly one of play and pause, and stop
     * stays visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /** The color to use for themed UI elements. */
    private int themeColor = 0xdfffffff;
    /** The theme color blended for the toolbar theme, if the toolbar_theme attribute is set. */
    private int themeTint = 0xdfffffff;
    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text on screen instead of
     * queuing behind the last one.
     */
    private Toast toast = null;

    /**
     * String resource id of the app name, used when a share has no track text, and -1 until
     * onCreate resolves it.
     */
    int fallbackTextId = -1;
    /**
     * The string the stream info task reported for a missing or bad page. isNewHtml compares item
     * URIs against it to skip a repeat fetch, and it is saved in instance state under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog (id 2) should be visible. Its OK button and cancel clear
     * it, and onCreate reads it back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch behind the progress dialog (id 3). The progress dialog's cancel and
     * onDestroy cancel it, and the result paths set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched, or null. It is saved as a parcelable, so after
     * recreation onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The text shown in the track info dialog, filled by fillStreamInfo or the TrackInfoCallback.
     * It is saved with instance state so the dialog reads the same after recreation, and an empty
     * or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. It is 0 for freshly fetched info and holds the
     * saved offset after recreation, and prepareTrackInfoDialog scrolls to it.
     */
    int trackInfoScrollY;
    /**
     * The inflated body of dialog 2, kept so prepareTrackInfoDialog and onSaveInstanceState can
     * find its children.
     */
    private View trackInfoView;

    /**
     * Builds share text from an item: the title, then album, artist and year in brackets, joined
     * by commas with empty ones skipped, then the URI for remote items. Example: title Song, album
     * A, no artist, year 2001 and a local file give "Song (A, 2001)" wrapped in the listening_to
     * string. An item without a title gives its URI alone. A null item, or one with neither title
     * nor URI, gives "".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            final String name = item.title;
            if (name != null && name.length() > 0) {
                title = name;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                final String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The empty case returns "" rather than an empty listening_to sentence, which lets callers
        // test length() == 0 and fall back to the app name.
        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound, after any write-settings step. type doubles as the
     * permission request code, and both arguments go into the pending fields so
     * onRequestPermissionsResult knows the row. With storage permission granted it acts at once.
     * Otherwise it asks, first through a confirm dialog when the system says a rationale should be
     * shown.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final int permissionCheck =
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType equals type here, so the request code
                                    // still names the action when the result comes back.
                                    ActivityCompat.requestPermissions(Radio112699.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // pendingTrackIndex stays set until onRequestPermissionsResult reads and clears it.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // We have permission already, so skip the request
        switch (type) {
            case 1:
                setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Types outside 1 to 3 do nothing in the switch but still clear the pending fields.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (index < 0) {
            return;
        }
        // Play the requested item
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        // Logs a Radio Play event after playback was requested.
        Analytics.logEvent("Radio", "Play", "Radio112699");
    }

    /**
     * The group id carries the action and the item id the row, and onContextItemSelected decodes
     * them. Nothing is added for an invalid row. The ringtone entry also needs a telephony-capable
     * device, and track info needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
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
    }

    /**
     * Both buttons share one listener, which tells them apart by the whichButton value, while back
     * or a touch outside reaches onCancelListener instead. The callers use each path to clear or
     * keep their pending state.
     */
    private void showConfirmDialog(final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Called with the result of a stream info fetch. The task fields are cleared at once, so a
     * saved state no longer records a fetch. The dialog swap is posted to the handler: the
     * progress dialog is removed and the info dialog is shown from the top.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showStreamInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the trackInfo fields for a live stream. Example with song title X: trackInfoTitle is
     * the item title, two line separators, then X. The Shoutcast text is the online or offline
     * status followed by lines for current and unique listeners, peak, maximum and bitrate. Null
     * info, or the StreamInfo.unknown() instance by reference, gives just the item title and empty
     * Shoutcast text. Artist, album and year are blanked so prepareTrackInfoDialog hides them.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.unknown()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? (item.title + separator + separator + info.getSongTitle())
                : item.title;
            shoutcastText = getString((info.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + separator + getString(
                    R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners))
                + separator + getString(
                    R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                + separator + getString(
                    R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                + separator + getString(
                    R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Brings a newly loaded playlist in line with the one held by the audio service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly the old local list, the index and state
                // already agree. When it holds another list that does not match the new one, the
                // method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The new list takes the service's current index if the item there is the one
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by URI. Example: service index 4, but the playing item
                    // now sits at 2 in the new list, gives 2. An index not valid in the new list
                    // leaves its own current index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list carries the service's playback state, which saveListState later
                // records.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Returns false without the cache service or a non-empty name. Otherwise it asks the service
     * where the cached copy lives and checks that the file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Forces the time back to VISIBLE, because the blinker may stop on a hidden tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker that runs the tick above. The callers use it when the service is paused
     * on this playlist.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the bar at zero and the time at 0:00. The bar is looked up first, because onStop drops
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112699_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by askWriteSettingsPermission with
     * request code 50. It checks canWriteSettings instead of resultCode. With the setting granted
     * and a row pending, it moves on to the storage permission step, and without it the pending
     * action is dropped. Other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons and the shuffle and repeat indicators by view id, and a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button hands this screen's playlist to the service before the play
                // intent, so pressing it takes the player over from any other list. The intent
                // asks for the current row, or row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;

                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                    ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio112699");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, previous and next go to it as intents.
            // Otherwise only the local selection moves and the list is redrawn, and nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio112699.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio112699.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getPlaylistMode, so the stored preference decides what
            // the toggle flips from.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Each press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
            // playlist or mode counts as OFF.
            final Playlist.RepeatMode mode =
                (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * The item id is the row position and the group id is the action; onCreateContextMenu encodes
     * them this way. Groups 1 to 3 are ringtone, notification and alarm. They use the same numbers
     * as the permission request codes and the pending permission type. 4 is share and 6 is track
     * info. An id of -1 carries no row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog, and onPrepareDialog
        // starts the fetch for it.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm run in two steps: write-settings access first, then
        // storage permission. Example on a device that needs write-settings access: notification
        // sound on row 5 calls askWriteSettingsPermission(2, 5). After the settings screen,
        // onActivityResult calls setAudioWithPermission(2, 5), which may request storage
        // permission before setAsRingtoneOfType(5, TYPE_NOTIFICATION) runs.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        askWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        askWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        askWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares text from describeTrack, and falls back to the listening_to string with
                // the app name when the item yields none.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText =
                                    getString(R.string.listening_to,
                                        AppUtils.getAppName(
                                            this, fallbackTextId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the row and plays it when done. The play intent names the row, player
            // type, playlist id, playlist manager prefix and title. It also carries a nested
            // PendingIntent that sends a load request for the saved playlist file. Items that are
            // not downloadable, and live streams, are skipped.
            case 11:
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable()
                        && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next().
                        // PendingIntents are matched without regard to extras, so sharing a code
                        // with flags 0 would hand back an earlier intent with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist staticPlaylist = this.playlist;

                        final String title = downloadItem.title;

                        final Intent playIntent =
                            new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (staticPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                staticPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio112699_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                            Radio112699_PlaylistManager.createLoadIntent(
                                this, "Radio112699_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                0));
                        final PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service takes the request directly. Otherwise the service
                        // is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent. A null PendingIntent shows an error instead.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri, false, true,
                                    autoPlayIntent);
                            } else {
                                // Service isn't running, so start it with the download request
                                final Intent intent =
                                    new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                    downloadItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio112699");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without autoplay, by the same two routes: the bound service's
                // downloadDefault, or a DOWNLOAD intent with AUTOPLAY false when unbound.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Service is not connected, so create an intent to start it
                            final Intent intent =
                                new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // Ask the service to download the file
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service, and with it unbound the choice does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both codes play the row now, the same as a tap on it.
            case 14:
            case 15: {
                // Play the selected track now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio112699");
                break;
            }
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, and any other row is ignored.
                if (audioService != null && this.playlist != null
                    && ((this.playlist.matches(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position)))) {
                    // The track is currently playing
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                    && ((this.playlist.matches(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position)))) {
                    // The track is currently playing
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Restarts the row from the beginning: its saved progress in the cache service
                // becomes 0, and if it is the playing row, playback is stopped first. The list is
                // redrawn when either happened. A non-current row with the cache service unbound
                // changes nothing.
                if (audioService != null && this.playlist != null) {
                    boolean reloadTrack = false;
                    if (this.playlist.matches(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                        // The track is currently playing
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        reloadTrack = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            reloadTrack = true;
                        }
                    }

                    if (reloadTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file through the bound service or, if it is unbound,
                // through a DELETE intent that starts it.
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // Service is not connected, so create an intent to start it
                            final Intent intent =
                                new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            // Ask the service to delete the selected file
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass and its answer is returned, while every
                // handled group returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Setup order matters here. Controls are inflated before the buttons are looked up. The
     * recycler and layout manager exist before any playlist is bound to them. Saved state is read
     * before the launch intent and the playlist source are decided, because those steps depend on
     * the restored flags.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112699_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            // A stub that inflates nothing is hidden.
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);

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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTextId == -1) {
            fallbackTextId = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending marks that the info dialog was up or a fetch was under way. It makes
        // the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title text back into the view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent startIntent = getIntent();
        final boolean fromNotification;
        if (startIntent != null) {
            // The AutoPlayTrack extra counts only on a fresh launch. A recreated activity gets the
            // same launch intent back, so reading it again would replay the track.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is requested from it and arrives through
        // PlaylistManagerReceiver. Otherwise the fixed list is built here from the resource arrays
        // and bound to the adapter at once.
        if (!Radio112699_PlaylistManager.isLoading(this)) {
            // The playlist manager isn't loading, so either expand the playlist
            // or build the static one
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112699_track_types,
                R.array.Radio112699_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved copy up to one day old (86400000 ms is 24 × 60 ×
                // 60 × 1000). While track info is showing or pending, the maximum age passed is 0.
                loadPlaylist((!showingTrackInfo && !trackInfoPending)
                    ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.folder = "Radio112699/radio_playlist_32";

                final Playlist.PlaylistExpander tracksExpander =
                    expander.addTracks(this, R.array.Radio112699_track_files,
                        R.array.Radio112699_track_titles,
                        R.array.Radio112699_track_descriptions,
                        R.array.Radio112699_track_types);
                // The built list gets AUTOMATIC source, the stored shuffle mode, repeat OFF and
                // the class name as id, the same settings expandPlaylist uses.
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already loading the saved playlist
            if (savedInstanceState == null) {
                // When the manager is already loading, the result comes by broadcast. On a fresh
                // start the expandable flags are decided here, and after recreation they were
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112699_track_types,
                    R.array.Radio112699_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, parked in startProgressWhenReady
            // until the menu exists.
            if (Radio112699_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog, and
     * onPrepareDialog runs before every show. Id 2 is the track info dialog, whose body stays in
     * trackInfoView. Id 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case 2: {
                trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                        create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio112699.this.infoTask != null) {
                            Radio112699.this.infoTask.cancel(true);
                            Radio112699.this.infoTask = null;
                            trackInfoItem = null;
                            Radio112699.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareMenu set, the share action is pinned to the bar with its icon, and without
        // it the item is removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                        .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A progress request made
        // before the menu existed is shown now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Remove the refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled before the activity goes, and the service reference is
        // dropped. Unbinding already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices return true when handled here. The shuffle entries leave processed false,
        // so the superclass also sees them, and the repeat entries count as handled only with a
        // playlist.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // This choice always answers with the no_current_track message.
                Toast.makeText(Radio112699.this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before re-expanding, so refreshPlaylistAdapter can
                // scroll the rebuilt list back to it through restoreScrollPosition.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio112699");

                processed = true;
                break;
            case R.id.share:
                String shareText = "";
                // The first choice of share text is the service's now playing text, unless it
                // equals the no_track string, plus the URI of a remote current item. Without a
                // service track, it describes the local current item. Example: nothing playing and
                // no current row give "", which is replaced by listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingTrack = audioService.getNowPlayingText();
                    if (nowPlayingTrack != null && nowPlayingTrack.length() > 0
                        && !nowPlayingTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingTrack);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTextId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, and
     * resets configChanging for the next retain call.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Fills the track info dialog's view (dialog 2, while it is to be shown) from the trackInfo
     * fields; onPrepareDialog does it for dialog 2.
     */
    void prepareTrackInfoDialog() {
                // There is nothing to fill unless dialog 2 is due and its view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                        (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title text instead.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistFieldView =
                        (TextView)
                            trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section has a heading, a divider line and a text view. All
                    // three show together when the value is non-empty and all three go GONE
                    // otherwise, and the same rule repeats for album, year, Shoutcast and
                    // description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistFieldView != null) {
                            artistFieldView.setText(trackInfoArtist);
                            artistFieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistFieldView != null) {
                            artistFieldView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumFieldView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumFieldView != null) {
                            albumFieldView.setText(trackInfoAlbum);
                            albumFieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumFieldView != null) {
                            albumFieldView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearFieldView =
                        (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearFieldView != null) {
                            yearFieldView.setText(trackInfoYear);
                            yearFieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearFieldView != null) {
                            yearFieldView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastFieldView =
                        (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastFieldView != null) {
                            shoutcastFieldView.setText(trackInfoShoutcast);
                            shoutcastFieldView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastFieldView != null) {
                            shoutcastFieldView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionFieldView =
                        (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionFieldView != null) {
                            descriptionFieldView.setText(trackInfoDescription);
                            descriptionFieldView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionFieldView != null) {
                            descriptionFieldView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Id 3 chooses the fetch by item kind. A live stream reads stream info unless its URI matches
     * lastBadHtml, an asset is read from the app's assets, and anything else goes through
     * RemoteInfoTask. Each path either starts a task or removes or shows dialogs directly.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem getItem = trackInfoItem;
            if (getItem != null) {
                if (getItem.type.isLiveStream()) {
                    // A stream whose URI matches the last bad page skips the fetch and shows the
                    // dialog with unknown info.
                    if (isNewHtml(getItem.uri)) {
                        trackInfoItem = getItem;
                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                showStreamInfo(getItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only missing and bad pages are remembered, and the error
                                // callback does not touch the dialogs.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { getItem.uri });
                        return;
                    }
                    showStreamInfo(getItem, StreamInfo.unknown());
                    return;
                }
                trackInfoItem = getItem;
                final TrackInfoCallback trackListener =
                    new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A null trackInfo (tags not readable) leaves the title to the item's
                            // and hides artist, album and year.
                            final String title = (trackInfo != null) ? trackInfo.title : null;
                            final String artist = (trackInfo != null) ? trackInfo.artist : null;
                            final String album = (trackInfo != null) ? trackInfo.album : null;
                            final String year = (trackInfo != null) ? trackInfo.year : null;
                            // The task fields are cleared before the post, as showStreamInfo does.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The tag title wins when it is non-empty, and otherwise
                                        // the item's own title is used.
                                        trackInfoTitle = (title != null && title.length() > 0)
                                            ? title : getItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = getItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                if (getItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    infoTask = assetTask;
                    try {
                        String filePath = getItem.uri;
                        // Asset paths are prefixed with the playlist folder. Example: folder
                        // Radio112699/radio_playlist_32 and uri a.mp3 open
                        // Radio112699/radio_playlist_32/a.mp3. Without a playlist, the same folder
                        // the built lists use is assumed, and an empty folder leaves the uri as it
                        // is.
                        final String assetFolder = (playlist != null)
                            ? playlist.folder : "Radio112699/radio_playlist_32";
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            filePath = assetFolder + "/" + filePath;
                        }
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                        assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] { getItem.uri });
                return;
            }
            // Without an item, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * Request codes 1 to 3 are the action types from setAudioWithPermission, and the row comes
     * from pendingTrackIndex. A grant sets the sound, and a refusal or empty result does nothing.
     * Both pending fields clear on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
        final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each return from the stopped state re-syncs an expandable list with the manager. An EXPANDED
     * status expands again, a SAVED status reloads the file with the one-day maximum age, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio112699_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way, and onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the key names must match exactly, LastBad7Html
     * included. The dialog scroll offset is read from the live view only while dialog 2 is
     * showing. Otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View saveScrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (saveScrollView != null) {
                trackInfoScrollY = saveScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or a bind is in flight, and binds the cache service once
     * per start. It then registers the three receivers and refreshes the now playing row from the
     * service.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                    null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBindRequested) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, onStop skips the unbind, and the next onStart tries again.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is registered, but AudioServiceReceiver takes no action on it.
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the sync task, stops blinking, unbinds both services, stops the progress loop and
     * unregisters the receivers. The player flags are reset after the unbind, so the next onStart
     * binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio112699_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            // Kill any previous sync task
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // Nulling the reference makes the cache actions here fall back to intents, or skip,
            // until the next connection.
            audioCacheService = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear the cached views so that the now playing info is refreshed on restart
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and also drops a parked progress request.
        hideRefreshProgress();
    }

    /**
     * A vibrant color of -1 leaves the controls background as it was. The fallback then goes to
     * applyThemeColor, where -1 again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fallbackColor);
    }

    /**
     * Empty body with no super call, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, whose views onCreate looks up: the recycler, the music controls stub
     * and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat mode and shuffle
     * from getPlaylistMode. LOADED also saves it again. EXPANDED does not, because the expansion
     * was requested with SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean syncPlayerState;
            if ("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncPlayerState is worked out before this.playlist is replaced, so it compares
                // the service with the old local list. Example: a service holding no list, or one
                // matching the old list, gives true, and the player gets the new copy below. A
                // service holding a non-matching list gives false.
                syncPlayerState = (Radio112699.this.audioService != null
                    && (Radio112699.this.audioService.getPlaylist() == null
                    || Radio112699.this.audioService.getPlaylist().matches(Radio112699.this.playlist)));
                final Playlist.RepeatMode repeatMode =
                    Radio112699.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode =
                    Radio112699.this.getPlaylistMode();
                final Playlist managerPlaylist =
                    Radio112699_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Radio112699.this.playlist = managerPlaylist;
                    Radio112699.this.playlist.repeatMode = repeatMode;
                    Radio112699.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio112699.this.playlist);
                    refreshPlaylistAdapter();
                    // Saved again right after loading, so the file holds the repeat and shuffle
                    // modes just applied.
                    Radio112699.this.savePlaylist();

                    // If the player is still bound to the current playlist, update it
                    // with our new copy
                    if (syncPlayerState) {
                        Radio112699.this.audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Then the title, time and buttons are refreshed, and a paused service makes
                    // the time blink.
                    Radio112699.this.updateNowPlaying();
                    if (Radio112699.this.audioService != null
                        && Radio112699.this.isPlayingThisPlaylist()) {
                        if (Radio112699.this.audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built afresh from the arrays, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the save, and the refresh progress is
                // hidden even when the manager has no list.
                syncPlayerState = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode =
                    getRepeatMode();
                final Playlist.ShuffleMode shuffleMode =
                    getPlaylistMode();
                final Playlist managerPlaylist =
                    Radio112699_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Radio112699.this.playlist = managerPlaylist;
                    Radio112699.this.playlist.repeatMode = repeatMode;
                    Radio112699.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio112699.this.playlist);
                    refreshPlaylistAdapter();

                    // If the player is still bound to the current playlist, update it
                    // with our new copy
                    if (syncPlayerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Remove the progress indicator
                hideRefreshProgress();
            } else if (!"net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name, because valueOf throws
                // IllegalArgumentException for any other. Only ERROR_EXPANDING has an effect,
                // which is to hide the progress. PLAYLIST_SAVED is registered and ignored.
                final String statusString =
                    intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts only matter while this activity's playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr =
                    intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, because valueOf throws for any
                // other string and for null.
                final AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets progress
                    // before playing starts.
                    case Preparing:
                        if (audioService != null) {
                            Radio112699.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio112699.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Don't overwrite an error message in the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateNowPlaying, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        Radio112699.this.updateNowPlaying();
                        Radio112699.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        Radio112699.this.updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows SEEK_POSITION, 0 if absent, with or without a seek bar.
                if (seekBar != null) {
                    final int position =
                        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position =
                        intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Retrieve the player status
                String statusString =
                    intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped, any other
                // text is replaced by "" unless the current title is already the no_track string.
                // Example: a stopped service, a title showing a track name and new text X give a
                // blank title.
                if (statusString == null || statusString.length() == 0) {
                    statusString = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        statusString = "";
                    }
                }
                Radio112699.this.setTrackTitle(statusString);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows it as the title, and TRACK_CHANGED falls
                // through with no effect.
                final String errorMessage =
                    intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio112699.this.setTrackTitle(errorMessage);
                }
            }
        }

    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * because every step goes through it.
         */
        Radio112699 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed, autoboxed to
         * Boolean for onPostExecute. Storage and network are read once per run, and the loop stops
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // With a player bound, playingThis tells whether it holds this list. If it
                    // does not, AudioItem.empty() is the item each track is compared against
                    // instead of the playing item.
                    final boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem =
                        playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The reconciliation works like this. A cached flag whose file has
                                // vanished, or whose storage is gone, is cleared. A DOWNLOADED
                                // entry without the flag gets the flag when the file is present,
                                // and falls back to NONE when it is not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With a network, QUEUED downloadable non-stream tracks start
                                // downloading. PLAYING or STREAMING marks on rows other than the
                                // player's current one become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, and PAUSED when paused. When stopped, the
                            // continue skips it without counting a change.
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags are reconciled, by the same rules,
                    // and rows already in line are skipped without counting a change.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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

        /**
         * Redraws the list only for a run that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml, so a null URI never starts a
     * stream fetch.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Updates the Play/Pause buttons.
     *
     * @param isPlaying If true and this playlist is playing, the Pause button will be visible;
     *                  otherwise, the Play button will be visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean currentTrack = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step for sound actions on systems that require write-settings access. The positive
     * button opens the system screen for this package with request code 50, which onActivityResult
     * handles. The other buttons and cancel drop the pending action.
     */
    private void askWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, and stores its name under
     * PLAYLIST_MODE, where getPlaylistMode looks first. commit writes synchronously. A null or
     * empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Apply shuffle mode to the active playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Apply it to the service's playlist as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the playlist mode to the preferences
        final SharedPreferences savePreferences = getAudioPreferences();
        if (savePreferences != null) {
            final SharedPreferences.Editor editor = savePreferences.edit();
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
     * Follows the pattern of setShuffleMode, but the service gets the mode through setRepeatMode,
     * and the name goes under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences savePreferences = getAudioPreferences();
        if (savePreferences != null) {
            final SharedPreferences.Editor editor = savePreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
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

    private void setCurrentTimeText(final String text) {
        // Looks the time view up on first use, so it works before any other lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means resolve: the text color of the toolbar_theme attribute's theme becomes themeColor,
     * and if the attribute is unset themeColor keeps its value. Any other value is used as given.
     * themeTint is the theme's accent blended with themeColor, or themeColor itself without the
     * attribute. The color then tints the play, pause and stop icons with SRC_IN and colors the
     * title and time text.
     */
    private void applyThemeColor(final int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr
                .toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = defaultColor;
        }

        themeTint = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr
            .toolbar_theme);
        if (toolbarTheme != 0) {
            themeTint = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(themeColor);
        }
        final TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(themeColor);
        }
        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and a phone for the ringtone type. Passing them starts SetRingtoneService with the item, the
     * playlist folder and the type, and each failure shows its own toast. Example: a live stream
     * chosen as alarm shows unable_to_set_live_stream filled with the alarm_sound name.
     */
    private void setAsRingtoneOfType(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio112699.this, getString(
                R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType))
                , Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem selectedItem;
        if (playlist != null) {
            selectedItem =
                (playlist.isValidIndex(trackIndex))
                    ? playlist.getItem(trackIndex) : null;
        } else {
            Toast.makeText(Radio112699.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (selectedItem != null) {
            if (!selectedItem.type.isLiveStream()) {
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio112699.this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio112699.this, getString(
                    R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23, M) no user grant is checked. From there on, the user must allow
     * the app in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Display name for the three RingtoneManager types. Any other type throws, and callers here
     * pass only those three.
     */
    private String ringtoneTypeName(final int type) {
        int nameId;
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

    /**
     * True when both exist and the local list matches the one the service holds.
     * AudioServiceReceiver and the previous and next buttons test this first.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
            && (playlist.matches(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        final String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the local current row, reads the item from the adapter to check the row exists, then
     * hands the list to the service and sends a play intent for that row. Nothing plays without an
     * adapter item or a service. trackTitleView is nulled so updateNowPlaying fetches the new
     * title. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected then updates the row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        final AudioItem selected =
            (playlistAdapter != null)
                ? playlistAdapter.getItem(index)
                : null;
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                // Play the requested track index
                final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!Radio112699.this.serviceBound) {
                    Radio112699.this.serviceBinding = true;
                    bindService(intent, Radio112699.this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    Radio112699.this.updateNowPlaying();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call with this activity as its listeners, or gives the new
     * list to the existing one, then restores the scroll row and applies the autoplay rule of
     * onServiceConnected. Example: autoPlayTrack 3 with the service stopped plays row 3. With the
     * service paused on this list nothing plays, but autoPlayTrack still resets to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112699));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        final int requestedIndex = autoPlayTrack;
        if (requestedIndex >= 0) {
            final boolean samePlaylist =
                playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(requestedIndex);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayOnStart) {
            // Nothing to autoplay, so return
            return;
        } else {
            final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        autoPlayOnStart = false;
    }

    /**
     * One private preferences file holds the shuffle and repeat names, so the modes persist across
     * launches.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Without one, the local list's mode is used, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences modePreferences = getAudioPreferences();
        final String savedMode =
            (modePreferences != null) ? modePreferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Returns the stored REPEAT_MODE name or OFF, and an unknown name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saveListState stored under listIndex, or 0 when there is none, in this
     * activity's own preferences.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index. commit writes synchronously before the method
     * returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony, and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager. The manager's current
     * playlist is set to a fresh build with the stored shuffle mode before the intent goes out.
     * The array ids and file name travel as extras with SAVE_AFTER_EXPANDING set. Refresh progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Expand the playlist from the static arrays
        final Intent playlistIntent = new Intent(
            "net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Radio112699_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio112699/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio112699_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio112699_track_files);
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio112699_track_titles);
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio112699_track_descriptions);
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio112699_track_types);
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
            "Radio112699_playlist.json");
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMilliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.action.LOAD",
            null, this, Radio112699_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
            "Radio112699_playlist.json");
        playlistIntent.putExtra(
            "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The intent names only the file, so the list to save is placed in the manager's static
     * current playlist before the service starts.
     */
    private void savePlaylist() {
        final Intent playlistIntent =
            new Intent("net.mivorio.dev278432.app406510.Radio112699.PlaylistManager.action.SAVE",
                null, this, Radio112699_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
            "Radio112699_playlist.json");
        // Save the playlist
        Radio112699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * With the refresh item present, its action view expands. Otherwise the request is parked for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops a parked request either way.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons only while this list is playing. The title is fetched
     * only when onStop has dropped the view. The one-second loop is restarted after any queued
     * tick is removed, so ticks do not pile up. Play or pause is chosen by the service's playing
     * state.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title view may have been cleared by onStop
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int milliseconds = audioService.getPosition();
                if (milliseconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Ensure that periodic updates are reestablished
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
