/*
 * Shows a list of radio tracks and drives playback through a bound audio service, sending it play,
 * pause, stop, previous and next intents and redrawing the controls from the local broadcasts it
 * sends back. The playlist comes either straight from resource arrays or, when those arrays make
 * it expandable, from a playlist-manager service that loads, expands and saves a JSON file and
 * reports back by broadcast. The activity's playlist and the service's are reconciled whenever
 * either side changes, and the controls follow the service only while isPlaylistActive finds the
 * two lists matching. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes each of these. Row context menus open a track-info dialog fed by
 * background tasks, set a row as a ringtone, notification or alarm sound after permission steps,
 * share a description, or act on the download cache.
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

public class Radio77693 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background colour for the inflated music controls, stored by onToolbarSwatchReady whenever
     * it is given a colour other than -1.
     */
    private int accentColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and both share
     * paths pass it to AppUtils.getAppName when no track description is available.
     */
    int themeIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry while needRefresh is set;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view, and
     * while it is null a start only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu replays it, and it is kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the track arrays
     * make the playlist expandable and is saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it gates loading from
     * the JSON file in onCreate, saving in onStop, and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Assigned from PodcastPreferences.getPlayerType in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Colour for the control icons, title and time; applyThemeColors replaces this default with
     * the toolbar theme's text colour or the swatch's, and secondaryColor starts from whatever
     * this holds at that point.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when the two match
     * on connect, by the list the manager hands back after a load or an expand, or by a list built
     * from resources in onCreate, so code must not keep an old reference to it.
     */
    private Playlist playlist;

    /**
     * Set from the binder on connect and cleared in onDestroy; it is null before the first
     * connection, so the code below checks it before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Last text written to the title view; saved as "StatusText", restored in onCreate, and
     * compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * Contents of the track-info dialog. They are filled by fillTrackInfo for streams or by the
     * TrackInfoCallback for files, saved and restored across recreation, and read by
     * prepareTrackInfoDialog, which hides each section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View of dialog 2, inflated in onCreateDialog; prepareTrackInfoDialog writes into it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view; zeroed for each new result, captured on save
     * while the dialog shows, and reapplied after layout by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancelling both clear it, and
     * prepareTrackInfoDialog fills nothing unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info dialog 3 is fetching; saved as the "GettingTrackInfo" parcelable, and
     * onCreate treats a restored item as a dialog in progress when choosing the playlist's maximum
     * age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * the paths that finish or fail a fetch clear it together with pendingTrackItem.
     */
    TrackInfoTask pendingTask;
    /**
     * hasChanged treats an item whose uri equals this value as unchanged, and onPrepareDialog then
     * shows unknown stream info without starting a fetch; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and refreshPlaylistView first runs with both
     * playlist and service present tries it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start not launched from a notification; it asks for track 0 in the same way
     * and is cleared after the first attempt, whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Local receivers, each created and registered in onStart only when null and unregistered and
     * nulled in onStop, so registrations stay paired across repeated starts and stops.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Found lazily; the seek bar is only looked up by resetProgress and is nulled in onStop, so
     * progress code updates just the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Null means the next updateAudioControls rewrites the now-playing text; playTrack and onStop
     * clear it for that reason, and setStatusText finds the view again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean cacheServiceBound;
    /**
     * Holds bindService's return value, so a failed bind is retried at the next onStart and a
     * successful one is unbound in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Set on connect and nulled in onStop; cache actions fall back to starting the cache service
     * with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheSession pendingCacheItem;
    /**
     * Background pass over the cache state of each playlist row; onStop cancels it.
     */
    private TrackCacheTask trackCacheTask;

    /**
     * Gate the matching context-menu rows and their actions; the three sound types start disabled
     * and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share entry in the options menu as an always-visible action; false removes the
     * entry.
     */
    private boolean shareMenuShown = true;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Next visibility for the time view; the blinker's runnable applies it and flips it on each
     * tick.
     */
    private boolean titleVisible = false;

    /**
     * Bound to the thread that constructs the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog run there after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission; -1 means
     * nothing pending. Both are set together before asking and cleared together on grant, denial
     * or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from a reference held by the binder; audioService is checked for
            // null below before the playlists are touched.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateAudioControls();
            // A service already paused on this list starts the time view blinking as soon as it
            // connects.
            if( audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startTitleBlink();
            }

            // Reconciling the lists: a non-empty service list that matches ours replaces ours, so
            // both sides share one instance with the service's current index and state; an empty
            // or absent service list receives ours; a non-matching one is left alone, so music
            // from another list keeps playing.
            if( playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance too, or the rows would
                        // show the discarded list's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Auto-play never interrupts playback: it runs only when the service is stopped,
                // or is paused on a list that does not match ours. Example: paused on another list
                // gives true; paused on this list, or playing anything, gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ));
                // An explicit track from the intent wins over the default of track 0, and both
                // flags are reset even when canAutoPlay is false, so neither this path nor
                // refreshPlaylistView retries it later.
                if( autoPlayTrack >= 0 ) {
                    if( canAutoPlay ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if( autoPlayPending ) {
                    if( canAutoPlay ) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection; on connect it selects and loads the cache files by name in this order, and
     * on disconnect it drops any pending cache item.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77693_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once a second while the service plays; it reschedules itself
     * only when isPlaying is true, so the loop ends by itself once playback stops. A position of
     * -1 means none and shows "0:00". It posts on the seek bar when that exists and otherwise on
     * the time view, and onStop removes it from the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if( position != -1 ) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if( audioService.isPlaying() ) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". A remote
     * item then adds a space and its URI. Without a title the URI alone is used. The text is
     * wrapped in the listening_to string; with neither title nor URI the result is "".
     */
    private String getTrackDescription(AudioItem item) {
        String text = "";
        if( item != null ) {
            String trackTitle = item.title;
            // Only a non-empty title takes part; without one the item's uri alone stands for the
            // track.
            if( (trackTitle != null) && (trackTitle.length() > 0) ) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // Details are added in the order album, artist, year, each after the first
                // preceded by ", ", and only present ones appear; title "Song" with album "B" and
                // year "2001" gives "Song (B, 2001)".
                if( hasAlbum || hasArtist || hasYear ) {
                    String details = trackTitle + " (";
                    if( hasAlbum ) {
                        details = details + album;
                        if( hasArtist ) {
                            details = details + ", " + artist;
                        }
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( hasArtist ) {
                        details = details + artist;
                        if( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if( hasYear ) {
                        details = details + year;
                    }
                    trackTitle = details + ")";
                }

                if( item.isRemote() ) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the uri.
                    text = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.uri;
                }
                else {
                    text = trackTitle;
                }
            }
            else {
                if( (item.uri != null) && (item.uri.length() > 0) ) {
                    text = item.uri;
                }
            }
        }
        // An empty result skips the format, letting callers test for length 0 and pick their own
        // fallback, as the share paths do with the app name.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and row before anything else, because whichever path finishes the job
     * later (the rationale dialog, onRequestPermissionsResult or onActivityResult) reads them from
     * the fields. With storage write already granted it sets the sound at once; otherwise it asks,
     * showing a rationale dialog first when the platform says one is due.
     */
    private void setRingtoneWithPermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingItemIndex = position;

        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (PackageManager.PERMISSION_GRANTED != permission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reuses the stored code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio77693.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer but OK abandons the request and clears the pending
                                // state.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The outcome arrives in onRequestPermissionsResult under this same request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
            return;
        }

        // Codes match the context-menu group ids for ringtone, notification and alarm; any other
        // code does nothing but still clears the pending state.
        switch( request ) {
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

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved JSON file, passing a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylist(long maximumAge) {
        final Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.action.LOAD", null, this, Radio77693_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77693_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Clears the pending fetch: as showTrackInfo does first. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does after filling them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once but defers the dialog swap through the handler, because
     * onPrepareDialog calls this while dialog 3 is being prepared and removing that dialog must
     * wait until the prepare returns. Inside, the progress dialog is removed before filling, and
     * showingTrackInfo must be set before showDialog(2) because prepareTrackInfoDialog fills
     * nothing without it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if( handler != null ) {
            handler.post( new Runnable() {
               @Override
               public final void run() {
                   removeDialog(3);
                   fillTrackInfo(item, info);
                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(2);
                   hasChanged(item.uri);
               }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's, which can be different
     * objects, then stores the enum name under "PLAYLIST_MODE" for getPlaylistMode to read back
     * with valueOf; a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service goes through its setRepeatMode, the activity's list is
     * set directly, and the name is stored under "REPEAT_MODE", which PlaylistManagerReceiver
     * reapplies through getRepeatMode to each list it receives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog fields for a stream. Only real stream info, meaning anything but the
     * StreamInfo.unknown() instance compared by identity, adds the song and the status block; for
     * example, item title "Station" with song "Song" gives "Station", two line separators, then
     * "Song", while an empty song title leaves just "Station". Artist, album and year are cleared
     * so values from an earlier file lookup do not linger.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if ((info != null) && (info != StreamInfo.unknown())) {
            final String nL = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + nL + nL + info.getSongTitle()) : item.title;

            StringBuilder sb = new StringBuilder();
            // The status line reads online for any non-zero status and offline for zero; the block
            // has five lines with no separator after the last.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nL);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nL);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nL);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nL);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The argument means "is playing": the pause button replaces the play button only when it is
     * true and the service holds this list; in every other case play shows and pause is gone.
     * Example: playing some other list still shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        final boolean hide = visible && isPlaylistActive();

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( hide ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( hide ) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri counts as unchanged.
     */
    private boolean hasChanged(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file system on each call; it is false whenever the cache service is unbound or
     * the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Used on API 23 and up when the app may not yet write system settings: it stores the request
     * and row and, on OK, opens the system screen for this package with request code 50, where
     * onActivityResult picks up the stored values once the user returns.
     */
    private void requestSettingsPermission(final int request, final int position) {
        pendingPermissionRequest = request;
        pendingItemIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Carries the service's playback position over to a freshly received list before handing it to
     * the service. The parameter shadows the field: the equality test uses the field, while the
     * match test and index search use the argument. When the service list differs from the field
     * but matches the argument, the playing index comes from the service's list if that still
     * points at the service's current item, else from a search of the new list by item and then by
     * uri; a valid result becomes the new list's current index.
     */
    private void syncPlaylists(Playlist playlist) {
        if( (audioService != null) && (playlist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if( !servicePlaylist.isEqualTo(this.playlist) ) {
                    if( !servicePlaylist.matches(playlist) ) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if ((playingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = playlist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }
                // Whether or not the index moved, the new list takes the service's playback state
                // before the service receives it; a non-matching service list has already returned
                // above and is left untouched.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * -1 means take the text colour from the toolbar theme attribute; when that attribute is
     * absent the field keeps its previous value. The secondary colour falls back to the text
     * colour unless the theme supplies an accent, and the text colour then tints the play, pause
     * and stop icons and colours the title and time.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResid != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResid));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        secondaryColor = this.textColor;
        int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResid != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResid), this.textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for the ringtone type a device with telephony; each failure shows its own long toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if( isExternalStorageMounted() ) {
            if( playlist != null ) {
                AudioItem item;
                if( playlist.isValidIndex(position) ) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the time view on first use and drops the text while the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the given row through the service. The playlist cursor moves first, then the item is
     * read from the adapter, which refreshPlaylistView points at the same list; with no item or no
     * service nothing happens. The play intent is started, not only bound, so the service runs
     * independently of this binding, and clearing trackTitleView makes the next
     * updateAudioControls rewrite the now-playing text. When not yet bound, the same intent is
     * used to bind and the connection callback refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateAudioControls();
        }
    }

    /**
     * Records the text in statusText so it survives recreation, finding the view lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    /**
     * Defaults to OFF when nothing was stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        final String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            return Playlist.RepeatMode.valueOf(name);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resource arrays in the playlist-manager service. A list built without
     * adding tracks, with folder, modes and id set, is handed over through the manager's static
     * setLoadedPlaylist before the EXPAND intent starts, and the array ids travel as extras; the
     * service is asked to save after expanding. The refresh animation starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77693_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77693/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is set OFF here, but PlaylistManagerReceiver reapplies the stored repeat mode
        // when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77693_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77693_track_files);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77693_track_titles);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77693_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77693_track_types);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77693_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the saved scroll
     * position. Auto-play needs both a playlist and a service, and either may arrive first, so
     * this repeats the check from onServiceConnected; whichever runs with both present makes the
     * single attempt and clears the flags.
     */
    private void refreshPlaylistView() {
        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77693));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if( (playlist != null) && (audioService != null) ) {
            if( autoPlayTrack >= 0 ) {
                boolean isCurrentSet = playlist.matches( audioService.getPlaylist() );
                if( audioService.isStopped() || (audioService.isPaused() && !isCurrentSet) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending request there is nothing to clear.
                if( !autoPlayPending ) {
                    return;
                }
                boolean isCurrentSet = playlist.matches( audioService.getPlaylist() );
                if( audioService.isStopped() || (audioService.isPaused() && !isCurrentSet) ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat go to this named file, separate from getPreferences, which holds the list
     * position for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the stored name, then the activity's list, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Scrolls to the row stored by saveListState, or to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            int index = prefs.getInt("listIndex", 0);

            if( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * list's playback state name and current index; without a layout manager nothing is written.
     */
    private void saveListState() {
        if( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", index);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible because the blinker may have stopped on an invisible phase.
     */
    private void stopTitleBlink() {
        if( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The single test for "the service is playing our list": the controls, the previous and next
     * buttons and the audio broadcasts all follow it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Finds the seek bar lazily, zeroing it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise any phone type but
     * none counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Compares with "mounted", the same string as Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the animation runs now and nothing stays pending; without it
     * refreshAnimating records the request so onCreateOptionsMenu can start it once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Clears the pending flag even when no item exists, so a finished refresh is not replayed when
     * the menu is built later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void startTitleBlink() {
        if( titleBlinker != null ) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing until the service holds this list. The now-playing text is rewritten only when
     * trackTitleView has been cleared, the time shows the current position or "0:00", and while
     * playing the one-second loop is restarted, removing any earlier post first so only one loop
     * runs.
     */
    private void updateAudioControls() {
        if( audioService != null && isPlaylistActive() ) {
            if( audioService.hasTrack() ) {
                if( trackTitleView == null ) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if( audioService.isPlaying() && (currentTimeView != null) ) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list over through the same static slot that expanding uses, then starts
     * the SAVE action for the JSON file.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.action.SAVE", null, this, Radio77693_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77693_playlist.json");
        Radio77693_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions are ignored; others play through playTrack and log a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77693");
    }

    /**
     * Each entry's group id picks the action and its item id carries the row, which
     * onContextItemSelected reads back. Track info (group 6) appears only for a real item, the
     * ringtone entry also needs telephony, and the other sound and share entries follow their
     * allowed flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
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

            if( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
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
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * grant now holds and a request is pending, the storage step follows; without the grant the
     * pending request is dropped. Every code, 50 included, also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as started intents;
     * previous and next do so only while the service holds this list, and otherwise just move this
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts at its current index, or at 0
                    // with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio77693");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if( id == R.id.stop ) {
                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a
                // stored mode counts before the list's own.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no list or mode; each step toasts the new state.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row and the group id the action, as written by onCreateContextMenu.
     * An id of -1 is not one of these rows and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedPosition = item.getItemId();

        if( selectedPosition == -1 ) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info only records the item and shows dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        if( groupId == 6 ) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(selectedPosition);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId) {
            case 1:
                if( ringtoneAllowed ) {
                    // Sound entries pass two grants: write-settings first through
                    // requestSettingsPermission, then storage through setRingtoneWithPermission,
                    // which onActivityResult calls once the first grant is in place.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selectedPosition);
                    } else {
                        requestSettingsPermission(1, selectedPosition);
                    }
                }
                break;

            case 2:
                if( notificationAllowed ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selectedPosition);
                    } else {
                        requestSettingsPermission(2, selectedPosition);
                    }
                }
                break;

            case 3:
                if( alarmAllowed ) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selectedPosition);
                    } else {
                        requestSettingsPermission(3, selectedPosition);
                    }
                }
                break;

            case 4:
                if( shareAllowed ) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(selectedPosition);
                        if (songItem != null) {
                            String description = getTrackDescription(songItem);
                            // A row with neither a title nor a uri shares the app name in the
                            // listening_to format instead.
                            String shareTitle = (description.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the row and plays it once cached: the play intent, wrapped in a
            // PendingIntent, carries the row, player type, playlist id, manager action prefix, the
            // title when present, and a second PendingIntent that reloads the JSON list. Each
            // PendingIntent takes its request code from RequestCodes.next; with flag 0 a
            // PendingIntent matching an existing one in intent and code is returned with the
            // existing extras. Live streams and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    final AudioItem queuedItem = playlist.getItem(selectedPosition);
                    if ((queuedItem != null) && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist servicePlaylist = playlist;
                        final String trackTitle = queuedItem.title;
                        Intent autoPlayIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", selectedPosition);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (servicePlaylist != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77693_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && (!trackTitle.isEmpty())) {
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio77693_PlaylistManager.createLoadIntent(this, "Radio77693_playlist.json");
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service takes the download directly; otherwise the
                            // cache service is started with the same uri, auto-play flag and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(queuedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", queuedItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77693");
                        }
                    }
                }
                break;
            }

            // Download only, with the same live-stream and downloadable checks, through the bound
            // service or a started DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem queuedItem = playlist.getItem(selectedPosition);
                    if ((queuedItem != null) && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", queuedItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadDefault(queuedItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem queuedItem = playlist.getItem(selectedPosition);
                    if (queuedItem != null) {
                        audioCacheService.cancelDownload(queuedItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(selectedPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77693");
                break;

            // Pause and stop apply only when the service holds this list and the row is its
            // current track.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Resets the row's stored progress to 0, stopping playback first when the row is the
            // one playing. Without the cache service a row that is not playing changes nothing and
            // the rows are not redrawn.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedPosition), 0);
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
            }

            // Deletion goes to the bound cache service or, while unbound, to a started DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem queuedItem = playlist.getItem(selectedPosition);
                    if (queuedItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", queuedItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(queuedItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and its layout manager exist before refreshPlaylistView can run. Saved state then
     * restores the dialog and refresh fields, auto-play is decided, and the playlist is either
     * loaded, built from resources, or left to a manager job already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77693_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id its own layout declares instead of
            // assigning it another.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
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

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoShowing = false;
        if( savedInstanceState != null ) {
            // The dialog counts as showing if it was visible or a fetch was in progress; that
            // local flag feeds the maximum age below.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingTrackItem != null ) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The auto-play extra counts only on a fresh start, so recreation with saved state
            // does not restart a track.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is requested on a fresh start unless the launch came from a notification.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is busy, its broadcast will deliver the list, so nothing is loaded or
        // built here.
        if( !Radio77693_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77693_track_types, R.array.Radio77693_track_files);
            if( playlistExpandable ) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours; while the info dialog is showing or being fetched, 0
                // is passed instead.
                long maxAge = ((!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle mode and repeat OFF, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77693/radio_playlist_17";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio77693_track_files, R.array.Radio77693_track_titles,
                        R.array.Radio77693_track_descriptions, R.array.Radio77693_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the saved values
                // stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77693_track_types, R.array.Radio77693_track_files);
            }
            // A running expansion shows its animation; if the menu is not ready yet, the request
            // is kept as pending.
            if (Radio77693_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is built once with its view and reused until removed, filled each time it is shown
     * by onPrepareDialog; dialog 3 is an indeterminate progress dialog whose cancelling cancels
     * the running fetch. removeDialog(3) after each fetch dismisses and discards it, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while no task runs leaves the dialog to close by itself.
                        if( pendingTask != null ) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is kept as an always-visible action when enabled and removed otherwise; the
     * refresh item exists only while needRefresh is set, and a pending animation is replayed once
     * it does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if( shareMenuShown ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference; unbinding happens
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if( pendingTask != null ) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, so refreshPlaylistView restores it when the
     * expanded list arrives, then starts expansion. Repeat entries count as handled only when a
     * list exists; the shuffle entries leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77693");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if( handled ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, and adds the current item's uri for remote items, even alone; only when the
            // service has no track does it use the current row's description, and with nothing at
            // all the app name.
            case R.id.share: {
                String shareTitle = "";
                if( (audioService != null) && audioService.hasTrack() ) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if( (nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)) ) {
                        shareTitle = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if( (currentItem != null) && currentItem.isRemote() ) {
                        if( shareTitle.length() > 0 ) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                }
                else if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    shareTitle = getTrackDescription(playlist.getCurrentItem());
                }
                if( shareTitle.length() == 0 ) {
                    shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the activity leaves the foreground, the scroll position, and the list's state and
     * index when there is a list, are stored.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2's view from the trackInfo fields; onPrepareDialog does it for dialog 2.
     */
    void prepareTrackInfoDialog() {
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. A
                // title always shows, falling back to track_has_no_title; each other section's
                // heading, line and text appear only with a non-empty field.
                if( showingTrackInfo && (trackInfoView != null) ) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if( titleText != null ) {
                        titleText.setText( ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if( artistText != null ) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if( artistText != null ) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if( albumText != null ) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if( albumText != null ) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if( yearText != null ) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if( yearText != null ) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastText != null ) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if( shoutcastText != null ) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if( descriptionText != null ) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the dialog's
                            // view has been laid out; it is applied only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if( descriptionText != null ) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Dialog 3 starts a fetch each time it is shown. Live streams use StreamInfoTask unless
     * hasChanged reports the uri unchanged, which shows unknown info instead; assets use
     * AssetInfoTask on a file descriptor; anything else uses RemoteInfoTask on the uri. Without a
     * pending item the dialog is removed in a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                prepareTrackInfoDialog();
                break;
            }

            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasChanged(item.uri)) {
                            pendingTrackItem = item;
                            // The stream result returns through Radio77693TrackInfoResultListener,
                            // which is given this activity and the item.
                            StreamInfoTask.ResultListener listener = new Radio77693TrackInfoResultListener(this, item);
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, StreamInfo.unknown());
                        return;
                    }

                    pendingTrackItem = item;
                    // Shared callback for the asset and remote tasks: both outcomes clear the
                    // pending fetch and remove dialog 3, and only a result fills the fields and
                    // opens dialog 2.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A null trackInfo (tags not readable) leaves artist, album, year and
                            // title unknown; the description is the item's.
                            String title = (trackInfo != null) ? trackInfo.title : null;
                            String album = (trackInfo != null) ? trackInfo.album : null;
                            String artist = (trackInfo != null) ? trackInfo.artist : null;
                            String year = (trackInfo != null) ? trackInfo.year : null;
                            String description = item.description;
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description;
                            // The zero scroll and showingTrackInfo must be set before
                            // showDialog(2), since prepareTrackInfoDialog reads both.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                            showDialog(2);
                        }

                        public void onCancelled() {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // The folder comes from the list, or is the same folder the expander
                            // uses when there is no list; for example folder "F" and uri "a.mp3"
                            // open "F/a.mp3", while an empty or null folder opens the uri alone.
                            String folder = (playlist != null) ? playlist.folder : "Radio77693/radio_playlist_17";
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + assetName : assetName;
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.unknown());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row comes from pendingItemIndex, which setRingtoneWithPermission stored before
     * asking. Codes 1 to 3 map to types 1, 2 and 4. The pending state is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react: the ad refreshes, then a manager status of EXPANDED starts
     * another expansion and SAVED reloads from the file with a 24-hour maximum age; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus status = Radio77693_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
                return;
            }
            if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured from the live view only while the dialog shows, and
     * "TrackInfoScrollY" is written only then, so onCreate restores 0 otherwise. The other values
     * are written each time, null strings included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if( showingTrackInfo && (trackInfoView != null) ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, and the cache service unless
     * already requested. Receivers are registered for service state, ringtone and playlist-manager
     * broadcasts. The final updateAudioControls does nothing until the service has connected and
     * holds this list.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if( (!serviceBound) && (!serviceBinding) ) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if( !cacheBindRequested ) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77693.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateAudioControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * pass, stops the blink and the progress loop, unbinds both services, unregisters the
     * receivers, clears the view references so the next start finds them again and rewrites the
     * title, and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if( playlistExpandable && !Radio77693_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        if( trackCacheTask != null ) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }

        stopTitleBlink();
        if( currentTimeView != null ) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if( serviceBound || serviceBinding ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if( cacheBindRequested ) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the controls' background unchanged; the text colour goes to
     * applyThemeColors in every case, where -1 means a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            accentColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(textColor);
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
     * Applies manager results. Loaded and expanded lists replace the activity's list, take the
     * stored repeat and shuffle modes, are synced with the service and redrawn; a loaded list is
     * also saved back and refreshes the controls. Not-loaded starts expansion, and an ERROR
     * broadcast whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if( "net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Decided against the old list, before it is replaced: the service is left alone
                // when absent or when it holds a list that does not match.
                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) ) {
                    updateService = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio77693_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // updateService being true means audioService was non-null at the check above.
                    if( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateAudioControls();

                    if( audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if( "net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) ) {
                    updateService = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio77693_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    refreshPlaylistView();

                    if( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The animation stops whether or not a list was delivered.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the status check; a status string that is not a
            // PlaylistStatus constant makes valueOf throw.
            if (!"net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio77693.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch( status ) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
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
     * Ignores every audio broadcast while the service does not hold this list. STATE_CHANGED
     * updates buttons, blink and progress per state and redraws the rows; POSITION_CHANGED moves
     * the seek bar when present and the time text; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !isPlaylistActive() ) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else, a missing extra included.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if( audioService != null ) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A no_track title is left in place; any other title is cleared on stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }

                    case Playing: {
                        updateAudioControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if( seekBar != null ) {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                final boolean hasText = (nowPlayingText != null) && (nowPlayingText.length() != 0);
                // Example: an empty text shows no_track; a non-empty text arriving while the
                // service is stopped blanks the title, unless the title already reads no_track, in
                // which case the new text is shown.
                if( !hasText ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
                return;
            }

            // The condition reduces to the ERROR action; a TRACK_CHANGED broadcast changes nothing
            // here.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist row with the files on disk, off the
     * main thread, and returns whether anything changed. The activity field must be set before
     * execute. The loop checks isCancelled per row, so onStop's cancel ends it early, and
     * onPostExecute redraws only after an uncancelled pass that changed something.
     */
    final class TrackCacheTask extends AsyncTask {
        Radio77693 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if( (currentPlaylist != null) && (activity.audioCacheService != null) ) {
                // Both network-state checks are read once per pass and apply to every row.
                final boolean cacheEnabled = NetworkState.isStorageAvailable();
                final boolean autoDownload = NetworkState.isDownloadAllowed();
                if( activity.audioService != null ) {
                    final boolean isCurrentSet = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the service's list, AudioItem.empty() stands in for the playing item
                    // when rows are compared.
                    AudioItem serviceItem = isCurrentSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int sizeTrackList = activity.playlist.size();
                    for (int i = 0; (i < sizeTrackList) && !isCancelled(); i++) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String url = currentTrack.uri;
                            boolean selected = currentTrack.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if( ci.cached ) {
                                    // A row flagged as cached loses the flag when storage is
                                    // unavailable or its file is missing.
                                    if( !(cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) ) {
                                        activity.audioCacheService.setItemFlag( url, false );
                                        cacheChanged = true;
                                    }
                                } else if( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( cacheEnabled && activity.isCachedFileAvailable(ci.fileName) ) {
                                        activity.audioCacheService.setItemFlag( url, true );
                                    } else {
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // Queued rows start downloading when downloads are allowed, except
                                // live streams and non-downloadable items; rows still marked
                                // playing or streaming that are not the service's current track in
                                // this list are set to STOPPED.
                                if( autoDownload && (status == CacheItem.CacheState.QUEUED) ) {
                                    if( currentTrack.isDownloadable() && !currentTrack.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadDefault( currentTrack.uri );
                                    }
                                } else if( ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentSet || !selected) ) {
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
                                    cacheChanged = true;
                                }
                            }
                            // The service's current row in this list mirrors its state: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other state
                            // the row is left as it is.
                            if( isCurrentSet && selected ) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and the downloaded state are
                    // reconciled, by the same rules as above.
                    final int sizeTrackList = activity.playlist.size();
                    for (int i = 0; (i < sizeTrackList) && !isCancelled(); i++) {
                        AudioItem currentTrack = activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String url = currentTrack.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if( ci.cached ) {
                                    if( cacheEnabled && activity.isCachedFileAvailable(ci.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if( ci.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( cacheEnabled && activity.isCachedFileAvailable(ci.fileName) ) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean cacheChanged = (Boolean)results;
            // Redraws only when the pass ran to completion, changed something, and the list view
            // still exists.
            if( !isCancelled() && cacheChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
