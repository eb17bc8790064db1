/*
 * Shows one radio playlist in a RecyclerView and drives a separately running audio service and
 * audio cache service from it. The playlist is built in one of two ways. In onCreate it can come
 * straight from four resource arrays. Otherwise the Radio140621_PlaylistManager service loads or
 * expands it and reports back through a local broadcast to PlaylistManagerReceiver, which
 * reconciles it with whatever playlist the audio service holds. Buttons, list taps and context
 * menu items become intents started on those services, and playback state comes back through
 * AudioServiceReceiver broadcasts that update the title, time, seek bar, play/pause buttons and
 * the blinking of the time while paused. Services are bound and receivers registered in onStart
 * and released in onStop; shuffle and repeat modes persist in shared preferences, and the track
 * info dialog is reached through a progress dialog whose onPrepareDialog starts a background
 * lookup.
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
 * The list adapter calls back into onItemClick and onCreateContextMenu, and the transport buttons
 * report to onClick. One activity instance therefore listens for both the list and the controls.
 */
public class Radio140621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. With showDialog, the framework calls onCreateDialog once per id
     * and onPrepareDialog on each showing. removeDialog discards the progress dialog, so the next
     * request builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the three audio type values below, which serve as runtime permission request codes.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These values name the sound type a context menu item asks for. They are also passed
     * unchanged as permission request codes, so onRequestPermissionsResult switches on them to
     * learn which RingtoneManager type to apply.
     */
    private static final int AUDIO_TYPE_RINGTONE = 1;
    private static final int AUDIO_TYPE_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_TYPE_ALARM_SOUND = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is set by the cache connection callbacks. cacheBindRequested records
     * whether bindService accepted the request, and onStop unbinds based on it, so a bind that has
     * not yet connected is still released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; while it runs, its loops stop early once it is cancelled.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and restoreListScroll posts a scroll back to it after the view is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track fields hold what the track info dialog displays. setTrackInfo fills them for
     * streams and the tag callback in onPrepareDialog fills them for files. They are saved and
     * restored with the instance state and read by restoreListScroll when the dialog is prepared.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. The track info context menu item sets it before the
     * progress dialog opens, and onPrepareDialog reads it. It is cleared when a result arrives or
     * the lookup is cancelled. While non-null it is saved as "GettingTrackInfo", so a recreated
     * activity still has the item to look up.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose server info came back missing. isNewHtml compares against
     * it, so asking again for the same stream shows the title-only dialog at once instead of
     * repeating the network request. It is written from a handler runnable and read when the
     * progress dialog is prepared.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it. It survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first of onServiceConnected
     * and refreshPlaylistView to see both a playlist and a service consumes it. It then plays
     * track 0 unless the service is playing, or is paused on this same playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should appear once the options menu exists.
     * showRefreshAction sets it while refreshItem is still null, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and kept across recreation as "NeedRefreshAction".
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the app name resource. The share paths use that name when no
     * track text is available.
     */
    int appNameId = -1;
    /**
     * Both fields are -1 when no sound-setting request is pending. Otherwise they carry the audio
     * type and list row across the rationale dialog, the system permission prompt and the
     * write-settings screen. onRequestPermissionsResult clears them after use.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyTheme, which onCreate calls and onToolbarSwatchReady calls
     * again.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * serviceBound comes from the connection callbacks. serviceStarting is set as soon as a bind
     * is requested, so onStart does not request a second bind before the first connects. onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the ringtone, notification sound and alarm sound context menu entries. Both
     * onCreateContextMenu and onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track share context entry; shareMenuShown decides whether the
     * options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped by the blink runnable on every tick; true means the next tick shows the time.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none. It takes precedence over autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;
    /**
     * When the audio service connects, reconciles the activity's playlist with the service's and
     * then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes a reference to the service object; the result is null-checked
            // below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the title and time reflect the service as
            // it was when binding finished.
            updateNowPlaying();

            // A service already paused on this playlist starts the time blinking, matching what
            // the Paused state broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Check whether the playlist should be switched based on the incoming service playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed the activity's list. A
                // service holding a non-empty, different playlist is left alone here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means one Playlist object is shared, so the
                    // list and the service see the same current index and playback state.
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist, so set the activity list equal to the service one.
                        playlist = servicePlaylist;
                        // playerType STREAM_MUSIC is written every time this activity hands a playlist to the
                        // service. The same value goes into every PLAYER_TYPE extra sent from
                        // here, so the two must be changed together.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        // Autoplay on the service is switched off whenever this activity hands
                        // over or adopts a playlist, leaving playback to explicit requests.
                        audioService.setAutoPlay(false);

                        // Update the recyclerview adapter with the changed playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty, so set the service playlist equal to the activity one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Because && binds tighter than ||, the condition reads: stopped, or paused on
                // some other playlist. A service that is playing, or paused on this playlist, is
                // not interrupted, yet the request is still cleared. Returning here keeps
                // autoPlayPending from also starting track 0.
                if (autoPlayTrack >= 0) {
                    // Autoselect the specified track and play it, unless other playback is in progress.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // When the activity has no playlist yet, the enclosing check skips this block and
                // both autoplay flags stay set; refreshPlaylistView consumes them once the
                // playlist arrives.
                if (autoPlayPending) {
                    // Autoselect the first track and play it, unless other playback is in progress.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag, which onStop checks before unbinding.
            serviceBound = false;
        }
    };

    /**
     * On connect, gives the cache service its file names. On disconnect, drops the track info
     * loader reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            // The current file is switched first, and this activity's own cache file is then
            // loaded if it exists; the two names differ.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio140621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    // Toggles the visibility of the time text while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // setTimeText looks timeView up lazily, so the blink does nothing until the time view
            // has been found.
            if (timeView != null) {
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Toggling after each tick gives one visible and one invisible phase per two
                // Blinker ticks.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is nothing to show, and the chain ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while playing, so a pause
                    // or stop ends the chain without an explicit removal; updateNowPlaying
                    // restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the same work is done on the time text alone, and timeView
                // carries the repost.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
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
     * Builds the share text. Album, artist and year go in parentheses, separated by commas: title
     * "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)". Year alone gives
     * "Song (1999)". A web URL is appended after a space, and an empty title falls back to the
     * uri. The result goes through R.string.listening_to, or is "" when nothing was found.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // A null or empty title skips the parenthesised details and falls to the uri branch
            // below.
            if (title != null && title.length() > 0) {
                StringBuilder sb2;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_ok = album != null && album.length() > 0;
                boolean artist_ok = artist != null && artist.length() > 0;
                boolean year_ok = year != null && year.length() > 0;
                if (album_ok || artist_ok || year_ok) {
                    title += " (";
                    if (album_ok) {
                        title += album;
                        if (artist_ok) {
                            title += ", " + artist;
                        }
                        if (year_ok) {
                            sb2 = new StringBuilder();
                            sb2.append(title);
                            sb2.append(", ");
                            sb2.append(year);
                            title = sb2.toString();
                        }
                    } else if (artist_ok) {
                        title += artist;
                        if (year_ok) {
                            sb2 = new StringBuilder();
                            sb2.append(title);
                            sb2.append(", ");
                            sb2.append(year);
                            title = sb2.toString();
                        }
                    } else if (year_ok) {
                        // With the year alone, nothing precedes it inside the parentheses, so no
                        // ", " separator is added.
                        sb2 = new StringBuilder();
                        sb2.append(title);
                        sb2.append(year);
                        title = sb2.toString();
                    }
                    title += ")";
                }
                // Remote items get their uri appended, so the shared text points at the stream;
                // local items share the title text alone.
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // An item with neither title nor uri returns "", and the callers substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the request first, so the asynchronous paths (rationale dialog, system prompt,
     * onRequestPermissionsResult) can find it. If the permission is already held, it applies the
     * sound at once and clears the record. Otherwise it explains first when the platform suggests
     * a rationale, or asks directly with the type as request code. Example: type 2 for row 5, with
     * permission granted, calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingItemIndex = position;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case AUDIO_TYPE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_TYPE_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_TYPE_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the type here, so the
                                // request code is the same audio type the direct path uses.
                                ActivityCompat.requestPermissions(Radio140621.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The type doubles as request code; onRequestPermissionsResult maps it back to a
                // RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * onRestart passes 86400000 ms, one day. onCreate passes the same unless a track info dialog
     * is shown or pending, in which case it passes 0.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.action.LOAD", null, this, Radio140621_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140621_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Called when the track info task has finished; the UI is updated on the UI thread's handler.
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared before posting, so a state save that happens before the runnable runs no longer
        // records a lookup in progress.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream without server info records its uri. The next track info
                    // request for that stream then skips the network lookup; see isNewHtml.
                    if (item.type.isLiveStream() && (streamInfo == null || streamInfo == StreamInfo.unknown())) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. A StreamInfo other than unknown adds the current
     * song to the title and builds five server lines. Otherwise the title is the item's own and
     * the server section is empty, so it is hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.unknown() stands for stream info that could not be retrieved.
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Station" with song "Song" gives "Station", two line separators,
            // then "Song". An empty song title leaves the item title alone.
            trackTitle = streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title;
            // A non-zero status selects the online text; the other lines format the listener
            // counts and bitrate through string resources.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Streams carry no tags here, so these are emptied and restreListScroll hides their
        // sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, which may be the
     * same object. It then persists the mode under "PLAYLIST_MODE" as the enum name that
     * getPlaylistMode reads back with valueOf. The toast is skipped for null or empty text, which
     * the options menu paths pass.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the saved mode is in place before the next
                // getPlaylistMode call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode, stored under "REPEAT_MODE". The service gets the mode through
     * its own setter rather than through a playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the pause button only when playing is true and the service is on this playlist;
     * otherwise the play button shows. Each button is looked up if not yet cached.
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
                // Returning here skips the line below, which hides the pause button.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri is not new. Any other uri is new unless it equals the stream that last came back
     * without info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Needs the bound cache service to resolve the stored name to a path, so it reports false
     * while unbound or for a null or empty name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * One Toast object is reused and its text replaced, so rapid messages update the visible toast
     * instead of queuing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. The screen returns through onActivityResult with CAN_WRITE_SETTINGS_REQUEST_CODE,
     * which resumes at requestStoragePermission. Declining or cancelling clears the record.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = listIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio140621.this.startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, carrying over its current
     * track when the service is on a matching playlist. A service holding an unrelated playlist is
     * left untouched. Callers assign the playlist field first, so the comparison below is also
     * against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is handed over directly, without an index or
            // state being carried over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An identical service list needs no index work; only the playback state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps playing undisturbed, and nothing is
                    // handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own current index is reused as is when it still names the
                    // playing item. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by uri. Example: the service has index -1 while playing
                    // item X, which is at position 5 of the new list, so the new list's current
                    // index becomes 5.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * -1 means no explicit color. The text color then comes from the toolbar theme, and stays
     * unchanged if the theme attribute does not resolve. The highlight is the theme's accent,
     * falling back to the text color. The result tints the transport icons and colors the title
     * and time text.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        highlightColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index and item, a non-stream
     * item and, for ringtones, a device with telephony. A toast appears at the first failure. On
     * success SetRingtoneService does the work, and SetRingtoneReceiver is registered for its
     * result actions.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for each of the three sound types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * timeView is looked up on first use and then cached.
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
     * Sets the current index on the activity's playlist before handing the playlist to the
     * service, so the service starts from that row. Nothing happens without a service, or when the
     * adapter has no item at the index. Example: tapping row 4 sets index 4 and starts the play
     * action with TRACK_INDEX 4.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateNowPlaying re-read the service's now-playing
            // text, because that method sets the title only while titleView is null.
            titleView = null;
            // When not yet bound, binding with the same intent leads to onServiceConnected, which
            // calls updateNowPlaying itself.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Kept in statusText so the text survives recreation as "StatusText" and can be compared with
     * the no-track string.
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
     * Maps a RingtoneManager type to its display name for toasts; other values throw. Its callers
     * pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist defined by the resources. An empty playlist
     * carrying folder, source, modes and id is published to the manager first. The intent then
     * names the four resource arrays and asks for the result to be saved. PLAYLIST_EXPANDED later
     * hides the refresh progress shown here. Repeat mode starts OFF, but the receiver reapplies
     * the saved mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio140621/radio_playlist_102";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The shell playlist is published through the manager's static slot before the service is
        // started.
        Radio140621_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140621_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140621_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140621_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140621_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140621_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and swaps the playlist into it afterwards. It then
     * restores the saved scroll row and consumes a pending autoplay request if both a playlist and
     * a service are present. If either is missing, the request stays pending for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing more to do, and the flag reset below
                // is skipped.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so a specific-track request also clears the
            // generic one.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding shuffle and repeat modes. It is separate from the
     * activity-private getPreferences(0) file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Unlike the shuffle mode, repeat falls back straight to OFF without consulting the playlist
     * or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with the playlist's playback state name and current
     * index, to the activity-private preferences. It is called from onPause and before a refresh,
     * so the refreshed list can reopen at the same row.
     */
    void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as in an empty list; row 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Forces the time view visible, so a stop during the invisible blink phase does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist matches this activity's. The receivers and buttons use
     * it to ignore playback for other playlists or to route around it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows progress. If the menu does not exist yet, the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu is not ready yet, so show the progress once it is.
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also drops a remembered request, so a later menu creation does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes the title, time text and buttons from the service when it is on this playlist. The
     * title is set only while titleView is null: on the first run, or after playTrack or onStop
     * cleared it. Otherwise the broadcasts keep the title current.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // removeCallbacks comes first, so calls from onStart, onServiceConnected and
                    // the Playing broadcast do not stack parallel update chains.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.action.SAVE", null, this, Radio140621_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140621_playlist.json");
        Radio140621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative index means no row and is ignored. Otherwise the row plays and a play event is
     * logged.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140621");
    }

    /**
     * Each entry's group id says which action it is, and its item id carries the row index;
     * onContextItemSelected decodes both. Entries appear only for a valid row, and the track info
     * entry only when the row has an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, the same check setRingtone
            // makes.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140621_activity_title);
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

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio140621.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the grant is now present and a request
     * is recorded, it continues to the storage permission step. Without the grant, the record is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAN_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons. Previous and next move the service when it is on
     * this playlist. Otherwise they move only the activity list's current row and redraw the list,
     * or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play plays the playlist's current index, or 0 when there is no playlist. Pause
                // and stop go straight to the service, and each of the three needs a service to
                // act.
                if (audioService != null) {
                    // Make sure the service has the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140621");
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
                } else if (playlist != null) {
                    playlist.previous();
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
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button flips
                // between the two.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. It starts from the playlist's own
                // mode rather than the saved preference, and a null playlist or mode counts as
                // OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The index of each menu item is set as its itemId, so the groupId decides what type of item it is.
        int index = menuItem.getItemId();
        // An item id of -1 carries no row, so the event goes to the superclass.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneAllowed) {
                        // The write-settings grant is checked first. When it is missing, the
                        // write-settings screen comes first and the storage step follows from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_TYPE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_TYPE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(AUDIO_TYPE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_TYPE_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    // Share the track.
                    if (shareAllowed) {
                        // The intent stays null when the playlist or item is missing, so only the
                        // toast appears.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // An item without title or uri yields "", so the text falls back
                                // to the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    // Show track info.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Showing the progress dialog triggers onPrepareDialog, which reads
                            // pendingItem and starts the lookup.
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent here gets its own code from RequestCodes.next().
                            // The system matches PendingIntents that have equal intents and the
                            // same request code to one another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackName = item.title;
                            // Packs the track index, player type, playlist id, manager action
                            // prefix, optional title and a service PendingIntent that loads the
                            // playlist JSON. The cache service receives the whole bundle as the
                            // autoplay PendingIntent.
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio140621_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackName);
                            }
                            // Tell the service how to load the playlist.
                            Intent loadIntent = Radio140621_PlaylistManager.createLoadIntent(this, "Radio140621_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // When bound, the cache service is called directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio140621");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download file to local storage.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Same download without autoplay: a DOWNLOAD intent when the cache
                            // service is unbound, a direct default download when bound.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadDefault(item.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download.
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; while it is unbound, nothing
                        // happens.
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both group ids play the row the same way a list tap does.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140621");
                    break;
                case 16:
                    // Pause the current item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only when the row is this playlist's current item in
                        // the service, and autoplay is switched off first.
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the current item.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Reset the item's progress.
                    if (audioService != null && playlist != null) {
                        // Resetting the current row stops playback first and then zeroes its
                        // stored progress; other rows need only the cache service. The list is
                        // redrawn only when something was reset.
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Recognised groups report handled even when their guards did nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls and list, restores dialog and menu state, and reads the autoplay
     * extras. It then either starts a playlist load or builds the playlist from resources, and
     * finally sets the volume stream, the ad and the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio140621_activity_title);

        // Create the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the root of the inflated layout with the id given in its layout file.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores dialog and menu state. A saved pendingItem means a lookup was in progress,
        // which also counts as a pending dialog for the load-age choice below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown right away, before the service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch, so recreation after rotation does not replay the track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is requested on a fresh launch unless a notification opened the activity.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no second request is started here; the
        // playlist then arrives through PlaylistManagerReceiver.
        if (!Radio140621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio140621_track_types, R.array.Radio140621_track_files);

            // The load passes 0 as the maximum age while a track info dialog is shown or pending,
            // and one day (86400000 ms) otherwise.
            if (playlistExpandable) {
                // Need to show the refresh item in the action bar.
                needRefresh = true;
                // Load the saved playlist, expanding it if needed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the embedded resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four arrays, with the
                // saved shuffle mode and the class name as id, and shown at once.
                expander.folder = "Radio140621/radio_playlist_102";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio140621_track_files, R.array.Radio140621_track_titles, R.array.Radio140621_track_descriptions, R.array.Radio140621_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh launch recomputes the flags that a recreation
            // restores from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio140621_track_types, R.array.Radio140621_track_files);
            }
            // An expansion in progress shows the refresh progress, either now or once the menu
            // exists.
            if (Radio140621_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream, the stream type this activity sends to the
        // service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // These theme colors stay until onToolbarSwatchReady supplies a secondary color.
        applyTheme(-1);
    }

    /**
     * Cancelling the progress dialog stops the lookup. The info dialog inflates trackInfoView,
     * which restoreListScroll fills and onSaveInstanceState reads for its scroll offset. Closing
     * the info dialog by OK or by cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task exists; the progress dialog is then
                        // removed so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed when shareMenuShown
     * is false. The refresh item is kept and remembered only when needRefresh is set, and a
     * progress request made before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument variant, which takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list row before re-expanding, so the new list reopens there. Share prefers
     * the service's now-playing text, then the current playlist row, then the app name. The two
     * shuffle items return false after applying the mode, so the superclass also receives them.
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
                Analytics.logEvent("Radio", "Refresh", "Radio140621");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                // Starts empty so the fallback below can test for length 0.
                String iHeardIt = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track text is treated as no text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        iHeardIt = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item's uri is appended after a space, or stands alone when there
                    // was no text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (iHeardIt.length() > 0) {
                            iHeardIt = iHeardIt + " ";
                        }
                        iHeardIt = iHeardIt + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    iHeardIt = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no service track, no current row, or only the no-track text, the share text
                // names the app instead.
                if (iHeardIt.length() == 0) {
                    iHeardIt = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, iHeardIt);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list position.
        saveListState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it when state is retained
        // across a configuration change.
        retainedInstance = false;
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void restoreListScroll() {
            // Runs only while the info dialog is meant to be showing and its view exists. Artist,
            // album, year, server info and description each show their heading, line and text when
            // the value is non-empty, and hide all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Title.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the no-title string instead of a blank.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textDetail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textDetail != null) {
                        textDetail.setText(trackArtist);
                        textDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textDetail != null) {
                        textDetail.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textDetail = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textDetail != null) {
                        textDetail.setText(trackAlbum);
                        textDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textDetail != null) {
                        textDetail.setVisibility(View.GONE);
                    }
                }

                // Release year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textDetail = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textDetail != null) {
                        textDetail.setText(trackYear);
                        textDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textDetail != null) {
                        textDetail.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textDetail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textDetail != null) {
                        textDetail.setText(trackShoutcast);
                        textDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textDetail != null) {
                        textDetail.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textDetail = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textDetail != null) {
                        textDetail.setText(trackDescription);
                        textDetail.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the layout pass. It is scheduled
                            // only when a description is shown, so without one the saved offset is
                            // not reapplied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textDetail != null) {
                        textDetail.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Prepares the two dialogs each time they are shown. For the info dialog it fills the view.
     * For the progress dialog it starts the lookup for pendingItem: a stream info task for a live
     * stream, or a tag task for an asset or remote file. With no pending item, the progress dialog
     * is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            restoreListScroll();
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream goes to the network only when its uri differs from the last one
                // that returned no info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        // Recorded so the progress dialog's cancel and onDestroy can stop it;
                        // showTrackInfo clears it.
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // StreamInfo.unknown() makes setTrackInfo show the item title alone, with no
                    // server section.
                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                // The task calls back here, so the task fields are cleared directly and the UI
                // work moves onto the main handler.
                pendingItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null result leaves each tag null, so the dialog shows only the item
                        // title and description.
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    // An empty tag title falls back to the playlist title.
                                    trackTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    // Files have no server section, so it is emptied and hidden.
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through an AssetFileDescriptor under the playlist folder; any
                // other item goes to RemoteInfoTask with its uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    trackInfoTask = task;
                    try {
                        String assetFileName = item.uri;
                        String subfolderName = playlist != null ? playlist.folder : "Radio140621/radio_playlist_102";
                        // Example: folder "Radio140621/radio_playlist_102" with uri "a.mp3" gives
                        // "Radio140621/radio_playlist_102/a.mp3". An empty folder leaves the bare
                        // uri, and a null playlist uses that same default folder.
                        String assetPath = subfolderName != null && !"".equals(subfolderName) ? subfolderName + "/" + assetFileName : assetFileName;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset closes the progress dialog without showing info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Close the progress dialog.
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(tagListener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // Reached when there is no pending item; the progress dialog is closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Close the progress dialog.
                        removeDialog(DIALOG_PROGRESS);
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
     * The request codes are the AUDIO_TYPE values passed by requestStoragePermission. A granted
     * first result applies that sound to the recorded row. A denial, or an empty result array from
     * a cancelled prompt, does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_TYPE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_TYPE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The record is cleared after every result, including unrelated request codes.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's status. After an expansion it is re-expanded; after a save it is
     * reloaded with a one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio140621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The scroll offset is read from the live info view
     * only while the dialog shows, so onCreate's default of 0 applies otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already under way, and binds
     * the cache service once. It registers the three receivers with the local broadcast manager,
     * then refreshes the now-playing display from any service reference already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested keeps the bindService result. A refused bind is retried on the next
        // onStart, and onStop unbinds only a request that succeeded.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140621.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so registrations stay paired with starts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, stops blinking, unregisters the receivers and
     * drops cached views, so the next start reads them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist as json in internal storage.
        if (playlistExpandable && !Radio140621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service if it was previously bound.
        if (serviceBound || serviceStarting) {
            // serviceStarting counts too, so a bind still waiting for its connection is released.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }
        stopBlinking();


        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With titleView null, the next updateNowPlaying sets the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color of -1 leaves the controls' background unchanged. The secondary color, or
     * -1 for the theme's own, goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int secondaryColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(secondaryColor);
    }

    /**
     * The body is empty and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the saved repeat and shuffle modes, is synced with the service and is
     * shown. A failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service when it has no other playlist.
                boolean updateService = true;
                // Computed before the field is replaced. The service gets the new list unless it
                // is null or holds a playlist that does not match the activity's old one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio140621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list over when the service's list matches or
                    // is missing. The step below repeats the handover under the condition computed
                    // above.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back after its modes change.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No saved playlist could be used, so the resource arrays are expanded instead.
            if ("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a load, but without the save, because expandPlaylist's request already
            // asks the manager to save after expanding.
            if ("net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio140621_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR is acted on; PLAYLIST_SAVED and other actions fall through. valueOf
            // throws IllegalArgumentException for a status name that is not a PlaylistStatus
            // constant.
            if (!"net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio140621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's state, position, now-playing text and error broadcasts into UI
     * updates, and ignores them while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Updates for a different playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. A track title is blanked, while the
                    // no-track text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing goes through updateNowPlaying, which restarts the once-a-second
                    // progress chain.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time. The progress chain stops by itself,
                    // because it reposts only while playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A missing position extra counts as 0.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped and the title shows a track name, so incoming
                // text "X" becomes "" and a stopped player shows no title. An empty or missing
                // text shows the no-track string.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
                return;
            }

            // TRACK_CHANGED and other actions are ignored; an ERROR broadcast puts its message in
            // the title area.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the activity's playlist off the main thread and
     * reports whether anything changed. doInBackground reads the playlist and both services
     * through the activity field, so that field must be set before execute. onPostExecute redraws
     * the list when a change was made and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio140621 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            // Synchronize the cache state of the items with the playlist.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads restart only when the network state allows downloading.
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is on this playlist, its current item is the one to mark;
                    // otherwise rows are compared against AudioItem.empty().
                    boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem itemCurrentlyPlaying = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String showUri = item.uri;
                            boolean currentShow = item.isSameAs(itemCurrentlyPlaying);
                            if (activity.audioCacheService.isTracked(showUri)) {
                                // Check for cache mismatches due to deleted files.
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(showUri);
                                // An entry marked available loses that mark when its file is
                                // gone. A DOWNLOADED entry not marked
                                // available regains the mark if the file exists; otherwise it
                                // drops back to NONE.
                                if (cachedItem.cached) {
                                    if (!activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(showUri, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(showUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(showUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // Example: a QUEUED entry restarts when downloads are allowed. A
                                // PLAYING entry for a row the service is no longer on becomes
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !currentShow)) {
                                    activity.audioCacheService.setItemStatus(showUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row then takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the row
                            // unchanged.
                            if (activePlaylist && currentShow) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(showUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED state are reconciled;
                    // playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String showUri = item.uri;
                            if (activity.audioCacheService.isTracked(showUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(showUri);
                                if (cachedItem.cached) {
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(showUri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(showUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(showUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground. A cancelled task, or a missing list view,
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
