/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * per-row context menus and a toolbar menu. Playback goes through a bound AudioService that gets
 * the playlist and start-service intents. The UI follows the service only through local broadcasts
 * to AudioServiceReceiver. The playlist is either built in onCreate from four resource arrays, or
 * loaded, expanded and saved as a JSON file by Radio91517_PlaylistManager, which replies to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it. Track info runs showDialog(3), then onPrepareDialog starts a fetch whose
 * callback fills the track fields and shows dialog 2.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter that refreshList creates. Most shared state lives
 * in fields that are written from service callbacks, broadcast receivers and dialog listeners.
 */
public class Radio91517 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker. isParentReachable calls it with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText". The receivers compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Starts at -1, and onCreate replaces -1 with the value of AppUtils.getAppNameResId. Both
     * share paths pass it to AppUtils.getAppName to build the fallback text.
     */
    int themeColor = -1;
    /**
     * Holds a ringtone request while it waits on a dialog, the system settings screen or the
     * permission prompt, with -1 meaning none. The codes 1, 2 and 3 stand for ringtone,
     * notification and alarm. The same numbers are used as context-menu group ids and permission
     * request codes.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist row that belongs to pendingPermissionCode, with -1 meaning none. Every path
     * that finishes or drops the request resets both fields together.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate always calls, so this start value only
     * matters before onCreate finishes.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    private int swatchColor;
    /**
     * audioServiceBound becomes true only once onServiceConnected runs. audioServiceStarted
     * becomes true as soon as a bind is requested. onStart and playTrack check both so the service
     * is not bound twice, and onStop unbinds when either one is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected, so it can be null. Nearly every
     * use checks it first. onServiceDisconnected leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBindRequested holds what bindService returned in onStart. A false result leaves it
     * false, so the next onStart tries again. onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private CacheSyncTask cacheTask;
    /**
     * The root view of the track info dialog, inflated in onCreateDialog. prepareTrackInfoDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * trackTitle through trackDescription hold what the info dialog shows. They go into the
     * instance bundle and come back in onCreate, so an open dialog is refilled after a restart.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is non-null only from the context-menu choice
     * until the fetch callback or a cancel. While it is set it is saved as "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in hasNewBadHtml against a stream uri. It is saved and restored under the key
     * "LastBad7Html". It is volatile because a fetch task may touch it off the main thread.
     */
    volatile String lastBadHtml;
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True when the playlist must come through Radio91517_PlaylistManager rather than being built
     * directly. It decides whether onRestart reloads and whether onStop saves, and it survives
     * restarts through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. It asks for track 0 to
     * play once both the playlist and the service exist, and refreshList or onServiceConnected
     * clears it, whichever runs that check.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh toolbar item, or null while the menu is not built or the item was removed.
     * startProgressWhenReady records a spinner request made while this is null, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is open. Its buttons and cancel reset it.
     * onSaveInstanceState and onCreate carry it across restarts.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingLoad;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The track to start on launch, read from the "AutoPlayTrack" extra only when there is no
     * saved state, with -1 meaning none. It takes priority over autoStartPending and is cleared
     * after its one attempt.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection(){

        // Runs when the bind made in onStart or playTrack completes. It refreshes the UI and
        // reconciles the activity's playlist with whatever the service already holds, then
        // performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio91517.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Radio91517.this.audioServiceBound = true;
            // Called before the playlist checks below. updatePlaybackUi returns at once unless the
            // service already holds a matching playlist, so a service that is still playing this
            // playlist redraws straight away.
            Radio91517.this.updatePlaybackUi();
            if (Radio91517.this.audioService != null && Radio91517.this.isPlayingThisPlaylist() && Radio91517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio91517.this.startBlinking();
            }
            if (Radio91517.this.playlist == null || Radio91517.this.audioService == null) return;
            Playlist playlist = Radio91517.this.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given ours, and autoplay is turned
            // off so it does not start on its own.
            if (playlist == null || playlist.size() == 0) {
                Radio91517.this.audioService.setPlaylist(Radio91517.this.playlist);
                Radio91517.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                Radio91517.this.audioService.setAutoPlay(false);
            } else if (Radio91517.this.playlist.matches(playlist)) {
                Radio91517.this.playlist = playlist;
                Radio91517.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                Radio91517.this.audioService.setAutoPlay(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio91517.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Plays only if the service is stopped, or is paused on some other playlist. Example:
            // with autoPlayTrack 3 and the service paused on this playlist, nothing plays and the
            // paused track keeps its place. Both request flags are cleared whether or not playback
            // starts.
            if (Radio91517.this.autoPlayTrack >= 0) {
                if (Radio91517.this.audioService.isStopped() || Radio91517.this.audioService.isPaused() && !Radio91517.this.playlist.matches(Radio91517.this.audioService.getPlaylist())) {
                    Radio91517.this.playTrack(Radio91517.this.autoPlayTrack);
                }
                Radio91517.this.autoPlayTrack = -1;
                Radio91517.this.autoStartPending = false;
                return;
            } else {
                // Without an explicit track, a fresh launch starts track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (!Radio91517.this.autoStartPending) return;
                if (Radio91517.this.audioService.isStopped() || Radio91517.this.audioService.isPaused() && !Radio91517.this.playlist.matches(Radio91517.this.audioService.getPlaylist())) {
                    Radio91517.this.playTrack(0);
                }
            }
            Radio91517.this.autoStartPending = false;
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio91517.this.audioServiceBound = false;
        }
    };
    /**
     * When the cache service connects, its current file is switched to "audio_cache.dat" first,
     * then this screen's own cache file is loaded if it exists. pendingLoad is cleared on
     * disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio91517.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Radio91517.this.cacheServiceBound = true;
            Radio91517.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio91517.this.cacheService.loadFileIfAvailable("Radio91517_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio91517.this.cacheServiceBound = false;
            Radio91517.this.pendingLoad = null;
        }
    };
    /**
     * The runnable handed to Blinker flips timeCurrentView on each call. The first call hides the
     * view, because timeBlinkVisible starts false. stopBlinking sets the view back to VISIBLE
     * afterwards.
     */
    private Blinker blinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Radio91517.this.timeCurrentView != null) {
                // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space,
                // so the controls do not shift while it blinks.
                int visibility = Radio91517.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                Radio91517.this.timeCurrentView.setVisibility(visibility);
                Radio91517.this.timeBlinkVisible = !Radio91517.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Shows the playback position once a second. Each run reads the position, updates the seek bar
     * if there is one plus the time text, and posts itself again 1000 ms later only while the
     * service is playing. It stops on its own once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio91517.this.audioService == null) return;
            if (Radio91517.this.seekBar != null) {
                int position = Radio91517.this.audioService.getPosition();
                if (position != -1) {
                    Radio91517.this.seekBar.setProgress(position);
                    Radio91517.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio91517.this.seekBar.setProgress(position);
                    Radio91517.this.setTimeText("0:00");
                }
                if (!Radio91517.this.audioService.isPlaying()) return;
                Radio91517.this.seekBar.postDelayed(Radio91517.this.progressUpdater, 1000L);
                return;
            } else {
                int position = Radio91517.this.audioService.getPosition();
                if (position != -1) {
                    Radio91517.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio91517.this.setTimeText("0:00");
                }
                if (!Radio91517.this.audioService.isPlaying()) return;
                Radio91517.this.timeCurrentView.postDelayed(Radio91517.this.progressUpdater, 1000L);
                return;
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "Band", no album, year "1999" and
     * source "src" give "Song (Band, 1999) src" inside R.string.listening_to. With no title the
     * source alone is used; with neither the result is empty, so the caller falls back to the
     * app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The result starts empty, and only non-empty parts are joined. Example: title "Song" with
        // only album "Alb" and year "1999" gives "Song (Alb, 1999)". For a remote item the uri is
        // added after one space, so "Song" with uri "u" gives "Song u".
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                nowPlayingText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty text stays empty rather than being put into R.string.listening_to, so callers
        // can test its length.
        return nowPlayingText.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request first, because the rationale dialog and the system prompt both finish in
     * later callbacks that read the pending fields. With WRITE_EXTERNAL_STORAGE already granted it
     * acts at once: code 1 sets a ringtone, 2 a notification sound, 3 an alarm, and any other code
     * does nothing. The pending fields are then cleared.
     */
    private void setRingtoneOrRequest(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the permission is asked for only after the user
            // presses OK in showPermissionDialog. The permission code goes as the request code, so
            // onRequestPermissionsResult can switch on the same 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any other button drops the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio91517.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio91517.this.pendingPermissionCode);
                            return;
                        }
                        Radio91517.this.pendingPermissionCode = -1;
                        Radio91517.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio91517.this.pendingPermissionCode = -1;
                        Radio91517.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            // Here the pending fields stay set on purpose. onRequestPermissionsResult reads
            // pendingTrackIndex and clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        switch (permissionCode) {
            case 1: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age passed to the manager. Results arrive through
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // LOAD, EXPAND and SAVE all name the same "Radio91517_playlist.json" file, so a saved
        // expansion is what a later load reads.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.LOAD", null, this, Radio91517_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91517_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /** Marks the fetch as finished, as showTrackInfo does first. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** New info opens at the top, as showTrackInfo does after filling the fields. */
    void updateTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The task fields are cleared on the calling thread right away. The dialog work is posted
        // to the handler, so it runs on the main thread after the current call returns.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable(){

            @Override
            public final void run() {
                Radio91517.this.removeDialog(3);
                // A null StreamInfo and the StreamInfo.unknown() instance, which is compared by
                // reference, are both treated as having no stream data. The title is then the item
                // title alone, and the stream section is left empty so it is hidden.
                if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                    String separator = System.getProperty("line.separator");
                    String description = streamInfo.getSongTitle();
                    // A non-empty song title is placed under the item title after a blank line.
                    // Example: "Station" and "Artist - Song" become "Station", an empty line, then
                    // "Artist - Song". The stream section joins five lines with the same
                    // separator: status, current and unique listeners, peak, maximum and bitrate.
                    if (description.length() > 0) {
                        Radio91517.this.trackTitle = audioItem.title + separator + separator + description;
                    } else {
                        Radio91517.this.trackTitle = audioItem.title;
                    }
                    Radio91517.this.trackShoutcast = Radio91517.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + Radio91517.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + separator + Radio91517.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + separator + Radio91517.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + separator + Radio91517.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    Radio91517.this.trackTitle = audioItem.title;
                    Radio91517.this.trackShoutcast = "";
                }
                // Stream info has no artist, album or year. These are emptied so that
                // prepareTrackInfoDialog hides those sections instead of showing an earlier
                // track's values.
                Radio91517.this.trackArtist = "";
                Radio91517.this.trackAlbum = "";
                Radio91517.this.trackYear = "";
                Radio91517.this.trackDescription = audioItem.description;
                Radio91517.this.trackInfoScrollY = 0;
                Radio91517.this.showingTrackInfo = true;
                Radio91517.this.showDialog(2);
                Radio91517.this.hasNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
     * be the same object after onServiceConnected. It then stores the mode name under
     * "PLAYLIST_MODE", where getCurrentPlaylistMode reads it back. commit writes before returning.
     * The toast is shown only for a non-empty message, and the menu paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, stored under "REPEAT_MODE" and read
     * back by getRepeatMode. The service gets it through setRepeatMode rather than by writing a
     * field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    private void updatePlayPauseButtons(boolean servicePlaying) {
        // Only playback of this playlist counts as playing. Exactly one of play and pause is
        // VISIBLE and the other GONE.
        boolean playing = servicePlaying && this.isPlayingThisPlaylist();
        // The buttons are looked up lazily and kept in fields, so this works even if onCreate ran
        // before the controls stub was inflated.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. In onPrepareDialog a true result
     * starts a stream info fetch, and a false one shows StreamInfo.unknown() straight away without
     * touching the network.
     */
    private boolean hasNewBadHtml(String html) {
        if (html == null) return false;
        if (html.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * False without a bound cache service or a non-empty name. Otherwise it asks the service for
     * the file's path and checks that the file exists on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFile(String fileName) {
        boolean hasName;
        if (this.cacheService == null) {
            return false;
        }
        if (fileName != null) {
            hasName = fileName.length() > 0;
        } else {
            hasName = false;
        }
        if (!hasName) {
            return false;
        }
        String cachedPath = this.cacheService.getCachedPath(fileName);
        return new File(cachedPath).exists();
    }

    /**
     * Used when canWriteSettings is false. OK opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult picks up the pending
     * request from there. Any other button or a cancel drops the request.
     */
    private void showWriteSettingsDialog(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                    Radio91517.this.startActivityForResult(intent, 50);
                    return;
                }
                Radio91517.this.pendingPermissionCode = -1;
                Radio91517.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio91517.this.pendingPermissionCode = -1;
                Radio91517.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void showToast(String text) {
        if (text == null) return;
        if (text.length() <= 0) return;
        // One Toast is created lazily and reused, and only its text changes. A new message
        // therefore replaces the one on screen rather than queueing behind it.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(text);
        this.toast.show();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is still the activity's previous playlist, no
                // index is copied and the new playlist keeps its own current index. Otherwise the
                // new playlist is handed over only when it is the same playlist as the service's,
                // and the index is recomputed for it.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist has index 2, and item 2 is the service's
                    // current item, so 2 is kept. If the index is -1 or points at another item,
                    // the current item is looked up in the new playlist by item and then by uri.
                    // If it now sits at row 5, the new playlist's index becomes 5. An invalid
                    // index leaves the new playlist's own index.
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
                // The service's playback state is copied onto the new playlist, so rows drawn from
                // it show the state the service is really in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * A color of -1 means the text color of the theme's toolbar_theme attribute is used. If that
     * attribute does not resolve to an id, toolbarColor keeps its previous value. toolbarTint is
     * the accent color from the same theme, with toolbarColor as fallback. SRC_IN keeps each
     * icon's shape but paints it in toolbarColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }
        this.toolbarTint = this.toolbarColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView == null) return;
        stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ringtoneType is the ringtone type (1, 2 or 4). The checks run in order, and each
     * failure shows a long toast and stops: external storage mounted, playlist present, valid
     * index, not a live stream, and, for ringtones (type 1), a phone radio.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!Radio91517.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service does the actual ringtone setting. It receives the item, the playlist folder
        // and the type, and it reports back with RINGTONE_SET or ERROR broadcasts, which
        // SetRingtoneReceiver listens for while the activity is started.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
            return;
        }
    }

    /**
     * The index is set on the playlist before anything else, so the service sees it once the
     * playlist is handed over. The item comes from the adapter, so without an adapter or a service
     * only the index changes. trackTitleView is cleared so the next updatePlaybackUi reloads the
     * title from the service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem == null || this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = AudioManager.STREAM_MUSIC;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
        this.startService(intent);
        this.trackTitleView = null;
        // When not yet bound, this binds with the same intent.
        // audioServiceStarted keeps onStart from binding a second time, and onServiceConnected
        // then refreshes the UI.
        if (!this.audioServiceBound) {
            this.audioServiceStarted = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            return;
        }
        this.updatePlaybackUi();
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
            return;
        }
    }

    /**
     * Turns the three RingtoneManager types used by this screen into their label strings for
     * toasts. Any other value throws IllegalArgumentException. Callers pass only the three types
     * that setRingtoneOrRequest and onRequestPermissionsResult map codes 1 to 3 to.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return this.getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist that holds only its settings (folder, source, shuffle mode from
     * preferences, repeat OFF and the class name as id). It is stored in the manager's static slot
     * before the EXPAND intent is sent, because the intent itself carries only resource ids, the
     * file name and the save flag. The reply arrives as PLAYLIST_EXPANDED or ERROR, and either one
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio91517_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91517_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91517_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91517_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91517_track_types);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio91517/radio_playlist_12";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getCurrentPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio91517_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91517_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener and the radio row layout. Later calls only give it the current playlist. The scroll
     * position is then restored. Auto-play follows the same rules as onServiceConnected, so
     * whichever of the two first sees both a playlist and a service starts the track.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio91517);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoStartPending) return;
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoStartPending = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name, not tied to this class. The shuffle and repeat modes stored here are
        // shared with any code that opens the same name.
        return this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored "PLAYLIST_MODE", then the activity's playlist, then the
     * service, then SEQUENTIAL. Playlist.ShuffleMode.valueOf throws IllegalArgumentException for a
     * stored name that is not a constant of the enum.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Returns OFF when nothing is stored, because the shown code writes no default.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences == null) return;
        // Reads "listIndex" from getPreferences, the same file saveListState writes; the
        // default is row 0.
        int listIndex = sharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), in this
     * activity's own preferences, where restoreScrollPosition reads "listIndex". With a playlist
     * it also stores the playback state name and the current index. onPause and the refresh menu
     * call it.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Only acts once the time view is known. Setting VISIBLE is needed because the blinker may
        // have stopped while the view was hidden.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // Checks that the service holds a playlist matching ours. It does not look at whether
        // audio is running, so a stopped service with this playlist still passes. Receivers and UI
        // updates use it to ignore another screen's playback.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 (Build.VERSION_CODES.M) this is always true. From there on it asks
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return canWrite;
        canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no phone radio,
        // so the ringtone option is withheld.
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, including
        // read-only, counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise the request is
     * stored in startProgressWhenReady, which onCreateOptionsMenu checks once the menu exists and
     * which also survives a restart through the bundle.
     */
    private void startRefreshAnimation() {
        MenuItem menuItem = this.refreshMenuItem;
        boolean startWhenReady;
        if (menuItem != null) {
            MenuItemCompat.expandActionView(menuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the stored request as well, so a later onCreateOptionsMenu does not start the spinner
     * again.
     */
    private void stopRefreshAnimation() {
        MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Only acts while the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange. Callbacks are removed before
     * posting, so repeated calls keep a single one-second progressUpdater loop running instead of
     * several.
     */
    private void updatePlaybackUi() {
        if (this.audioService == null) return;
        if (!this.isPlayingThisPlaylist()) return;
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                this.timeCurrentView.removeCallbacks(this.progressUpdater);
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.action.SAVE", null, this, Radio91517_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio91517_playlist.json");
        Radio91517_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. A valid tap
        // plays that row and logs a "Play" event.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio91517.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91517");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        // Item ids carry the row, and group ids 1 to 4 match the permission codes that
        // onContextItemSelected passes on. With the fields as initialised, ringtoneAllowed,
        // notificationAllowed and alarmAllowed are false and shareAllowed is true, so the menu
        // shows info (when the item exists) and share.
        if ((audioItem = this.playlist.getItem(position)) != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // The group id chooses the action in onContextItemSelected, and the item id carries
            // the track index.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareAllowed) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio91517_activity_title);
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
        return Radio91517.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the settings screen opened by showWriteSettingsDialog. If
        // writing is now allowed and a request is pending, it goes back through
        // setRingtoneOrRequest, which next checks storage permission. Otherwise the request is
        // dropped. super always runs.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneOrRequest(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands our playlist to the service and sends the play action with the playlist's
        // current index, or 0 without a playlist. Pause and stop only send their actions. The UI
        // changes later, when AudioServiceReceiver gets the state broadcast.
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.startService(intent);
            Radio91517.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio91517");
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are left to it. Otherwise
            // only the local playlist's index moves and the list is redrawn, and nothing starts
            // playing.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getCurrentPlaylistMode, not the playlist
            // field. SEQUENTIAL turns into SHUFFLE and anything else turns into SEQUENTIAL.
            if (this.getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
        // playlist's own mode, or OFF when it has none. Each step shows a toast.
        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row, and an id of -1 goes to super. The group id picks the
        // action. Every group handled here returns true, even when a check stopped the action.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing the item before showDialog(3) matters, because onPrepareDialog reads
        // trackInfoItem to choose and start the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        boolean trackPlayEvent = false;
        switch (groupId) {
            // Groups 1 to 3 pass their number on as the permission code. When system settings
            // cannot be written, the write-settings dialog comes first, and onActivityResult
            // continues the same request.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequest(1, itemId);
                    } else {
                        this.showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequest(2, itemId);
                    } else {
                        this.showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequest(3, itemId);
                    } else {
                        this.showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Shares the row's text through ACTION_SEND as plain text. An empty
                // buildNowPlayingText result falls back to "listening to" plus the app name. A
                // missing playlist or item shows a toast and starts nothing.
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Downloads the track and plays it when the download ends. The play intent carries
                // the row, player type, playlist id, manager prefix, title, and a PendingIntent
                // that reloads the playlist file. Each PendingIntent gets its own
                // RequestCodes.next() code, so PendingIntent.getService does not hand back an
                // existing one for an equal intent. A bound cache service downloads directly,
                // otherwise a DOWNLOAD intent is started.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio91517_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio91517_PlaylistManager.createLoadIntent(this, "Radio91517_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Downloads without playing. Live streams and items that are not downloadable are
                // skipped.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Plays the row through playTrack and logs a "Play" event.
            case 14:
            case 15: {
                this.playTrack(itemId);
                trackPlayEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. A tap on any other row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Puts the row's saved progress back to 0. For the service's current track
                    // playback is stopped first. For other rows the reset needs a bound cache
                    // service. The list redraws only if something changed.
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
            }
            case 19: {
                // Deletes the row's cached file, either through the bound service or with a DELETE
                // intent when it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Only groups 11 (once its PendingIntent exists) and 14 or 15 log a "Play" event.
        if (trackPlayEvent) {
            Radio91517.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio91517");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio91517_activity_title);
        // The player controls are inflated into the music_controls stub before the buttons are
        // looked up, so the findViewById calls below can find them.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps whatever id the root of the inflated layout already has.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden with GONE.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppNameResId(this);
        }
        // true when track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the track info state and toolbar flags saved by onSaveInstanceState.
        // trackInfoPending becomes true when the dialog was open or a fetch item was saved, and
        // that sets the max age of the load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only without saved state. After a rotation the same launch
            // intent is delivered again and would otherwise replay the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoStartPending = bundle == null && !fromNotification;
        // When the manager is neither loading nor expanding, the resource arrays decide the
        // source. An expandable playlist is loaded from its file with a max age of 86400000 ms (24
        // hours), or 0 while track info was in progress. Otherwise the playlist is built here from
        // the four arrays and shown at once.
        if (!Radio91517_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91517_track_types, R.array.Radio91517_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio91517/radio_playlist_12";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Radio91517_track_files, R.array.Radio91517_track_titles, R.array.Radio91517_track_descriptions, R.array.Radio91517_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getCurrentPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // When the manager is already busy, the playlist arrives later through
            // PlaylistManagerReceiver. On a fresh start the expandable flag is worked out again,
            // and a running expansion shows the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91517_track_types, R.array.Radio91517_track_files);
            }
            if (Radio91517_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time in lastRotation.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the toolbar colors from the theme until onToolbarSwatchReady gives a real
        // color.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs on every
        // showDialog. Dialog 3 is the progress spinner shown while info is fetched. Case 2 leaves
        // the switch and builds the info dialog below.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // A cancel stops the running fetch and interrupts it, clears the fetch
                        // fields and removes the dialog, so the next showDialog(3) builds a new
                        // one.
                        if (Radio91517.this.trackInfoTask == null) return;
                        Radio91517.this.trackInfoTask.cancel(true);
                        Radio91517.this.trackInfoTask = null;
                        Radio91517.this.trackInfoItem = null;
                        Radio91517.this.removeDialog(3);
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // The inflated view is kept in trackInfoView, so that prepareTrackInfoDialog can fill it
        // and onSaveInstanceState can read its scroll position. OK and cancel both clear
        // showingTrackInfo, so a closed dialog is not brought back after a restart.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Radio91517.this.showingTrackInfo = false;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio91517.this.showingTrackInfo = false;
            }
        };
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown in the toolbar with the share
        // icon. Otherwise it is removed.
        if (this.shareMenuEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set. A spinner request made
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels and interrupts a running info fetch so its result does not arrive after
        // destruction. Unbinding already happened in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track always shows the no_current_track toast here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                this.saveListState();
                this.expandPlaylist();
                Radio91517.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91517");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // The service's now-playing text is used whenever the service has a track,
                // whatever playlist it holds, unless it is the no_track placeholder. A remote item
                // adds its uri. Example: text "T" and uri "u" give "listening to" with "T", then "
                // u". Without a service track, the playlist's current item goes through
                // buildNowPlayingText. If both are empty, the text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Both shuffle entries leave handled false, so super.onOptionsItemSelected also
                // sees them after the mode is stored.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the track fields; onPrepareDialog does
     * it for dialog 2.
     */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is marked as showing and its view exists. This can be
            // a restored dialog that still shows values from before the restart.
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the track_has_no_title string, so the title row is never
                // blank.
                titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
            }
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider line and text together (VISIBLE), or
            // hides all three (GONE) when the value is null or empty.
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView == null) return;
                textView.setText(this.trackDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is posted so that it runs after layout, when the scroll view knows
                // its content height. trackInfoScrollY is 0 for new info and the saved value after
                // a restart. The scroll is restored only when the description section is shown.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                scrollView.post(new Runnable(){

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Radio91517.this.trackInfoScrollY);
                    }
                });
                return;
            }
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView == null) return;
            textView.setVisibility(View.GONE);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. Dialog 3 is where the info fetch starts.
        if (id == 2) {
            prepareTrackInfoDialog();
            return;
        }
        if (id != 3) return;
        // Kept in a final local so the callbacks below see this item even after trackInfoItem
        // changes.
        final AudioItem audioItem = this.trackInfoItem;
        // Without an item there is nothing to fetch. The spinner is removed through the handler,
        // after the current prepare call returns.
        if (audioItem == null) {
            if (this.handler == null) return;
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio91517.this.removeDialog(3);
                }
            });
            return;
        }
        // A live stream fetches stream info only when hasNewBadHtml accepts its uri. Otherwise it
        // shows the dialog at once with StreamInfo.unknown(). The StreamInfoTask is kept in
        // trackInfoTask so the cancel listener can stop it.
        if (audioItem.type.isLiveStream()) {
            if (this.hasNewBadHtml(audioItem.uri)) {
                this.trackInfoItem = audioItem;
                StreamInfoTask.ResultListener streamListener = new Radio91517StreamInfoListener(this, audioItem);
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            this.showTrackInfo(audioItem, StreamInfo.unknown());
            return;
        }
        this.trackInfoItem = audioItem;
        TrackInfoCallback trackListener = new TrackInfoCallback(){

            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
                // A null TrackInfo gives null for every field, so the title falls back to the
                // item's title and the artist, album and year sections are hidden. The callback
                // clears the fetch fields, removes the spinner and shows dialog 2.
                final String title = (trackInfo != null) ? trackInfo.title : null;
                final String album = (trackInfo != null) ? trackInfo.album : null;
                final String artist = (trackInfo != null) ? trackInfo.artist : null;
                final String year = (trackInfo != null) ? trackInfo.year : null;
                Radio91517.this.trackInfoTask = null;
                Radio91517.this.trackInfoItem = null;
                Radio91517.this.removeDialog(3);
                Radio91517.this.trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
                Radio91517.this.trackAlbum = album;
                Radio91517.this.trackArtist = artist;
                Radio91517.this.trackYear = year;
                Radio91517.this.trackShoutcast = "";
                Radio91517.this.trackDescription = audioItem.description;
                Radio91517.this.trackInfoScrollY = 0;
                Radio91517.this.showingTrackInfo = true;
                Radio91517.this.showDialog(2);
            }
        };
        // Asset paths are the playlist folder, a slash, then the uri. Example:
        // "Radio91517/radio_playlist_12" and "a.mp3" give "Radio91517/radio_playlist_12/a.mp3". A
        // null or empty folder uses the uri alone, and a missing playlist uses that default
        // folder.
        if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
            this.trackInfoTask = assetInfoTask;
            try {
                String source = audioItem.uri;
                String folder = this.playlist != null ? this.playlist.folder : "Radio91517/radio_playlist_12";
                String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if (this.handler == null) return;
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio91517.this.showTrackInfo(audioItem, null);
                    }
                });
                return;
            }
        }
        // Items that are not assets are fetched from their uri by RemoteInfoTask.
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
        this.trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{audioItem.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the 1, 2 and 3 that setRingtoneOrRequest used. A grant acts on
        // pendingTrackIndex. The pending fields are cleared after every result, including codes
        // passed on to super.
        switch (requestCode) {
            case 1: {
                // An empty result array, as for an
                // interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists that come through the manager are reconsidered after a stop. EXPANDED
        // status runs a new expansion, SAVED reloads the file with the 24-hour max age, and any
        // other status does nothing.
        if (!this.playlistExpandable) return;
        AdManager.refresh();
        PlaylistStatus playlistStatus = Radio91517_PlaylistManager.loadStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over an instance across a configuration change. onPause
        // resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys must match the ones onCreate reads, including "LastBad7Html". The info scroll
        // offset is read from the live scroll view only while the dialog shows, and otherwise the
        // field value is not written.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference into playerMode on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds through the START action unless a bind is already live or requested. onStop resets
        // both flags, so every start binds again. audioService keeps its old reference, so
        // updatePlaybackUi at the end can redraw before the new connection arrives.
        if (!(this.audioServiceBound || this.audioServiceStarted)) {
            this.audioServiceStarted = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            // Binds the cache service once per start. A false result, when no matching service is
            // found, leaves cacheBindRequested false for the next onStart.
            this.cacheBindRequested = this.bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio91517.this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // The three local receivers exist only between onStart and onStop. The null checks keep
        // any of them from being registered twice.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            AudioServiceReceiver audioServiceReceiver = this.audioReceiver;
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            SetRingtoneReceiver setRingtoneReceiver = this.ringtoneReceiver;
            if (setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            PlaylistManagerReceiver playlistManagerReceiver = this.playlistReceiver;
            if (playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, so an
        // in-flight operation is not overlapped.
        if (this.playlistExpandable && !Radio91517_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when a bind was only requested as well, because bindService was called in both
        // cases.
        if (this.audioServiceBound || this.audioServiceStarted) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        // Stops the one-second progress loop and the blinking, which restores the time view, so
        // nothing keeps posting while the screen is stopped.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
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
        // The cached views are dropped so the next start looks them up again. A null
        // trackTitleView makes updatePlaybackUi refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
        // -1 means no swatch color; only the toolbar colors are then updated, from fallbackColor.
        if (vibrantColor != -1) {
            // The swatch color paints the music_controls background. The toolbar icons and text
            // then follow fallbackColor through applyToolbarColors.
            this.swatchColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist's tracks with storage and the current playback.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler the task reads. It reads those
         * activity fields from its background thread.
         */
        Radio91517 radio;

        /**
         * Returns true when any cache entry changed. The loop checks isCancelled on each row, so
         * onStop's cancel(true) ends it early. Example: a DOWNLOADED entry whose file exists gets
         * its flag set, one whose file is missing goes back to NONE, and both count as changes.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.cacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                if (this.radio.audioService != null) {
                    boolean samePlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
                    // When the service is not on this playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item. The isCurrent updates below
                    // also require samePlaylist.
                    AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.radio.playlist.getItem(i);
                        if (track == null) continue;
                        String source = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (this.radio.cacheService.isTracked(source)) {
                            CacheItem cacheItem = this.radio.cacheService.getCacheItem(source);
                            // A flagged item keeps its flag only while its file is
                            // present; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                if (!(this.radio.isCachedFile(cacheItem.fileName))) {
                                    this.radio.cacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (this.radio.isCachedFile(cacheItem.fileName)) {
                                    this.radio.cacheService.setItemFlag(source, true);
                                } else {
                                    this.radio.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With a network, QUEUED rows that can be downloaded, and are not live
                            // streams, start their download. PLAYING or STREAMING rows that are
                            // not the service's current track are set to STOPPED.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    this.radio.cacheService.downloadDefault(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.radio.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused. For any other service state the row is left
                        // as it is.
                        if (samePlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    service = this.radio.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = this.radio.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.radio.audioService.isPaused()) {
                                    continue;
                                }
                                service = this.radio.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(source, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and the file on disk are
                    // reconciled, and no playback states change.
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.radio.playlist.getItem(i);
                        if (track == null) continue;
                        String source = track.uri;
                        if (!this.radio.cacheService.isTracked(source)) continue;
                        CacheItem cacheItem = this.radio.cacheService.getCacheItem(source);
                        if (cacheItem.cached) {
                            if (this.radio.isCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            this.radio.cacheService.setItemFlag(source, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (this.radio.isCachedFile(cacheItem.fileName)) {
                                this.radio.cacheService.setItemFlag(source, true);
                            } else {
                                this.radio.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list redraws only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not touch this UI.
            if (!Radio91517.this.isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position, before audio
                    // starts.
                    case Preparing: {
                        if (Radio91517.this.audioService != null) {
                            Radio91517.this.setTrackTitle(Radio91517.this.audioService.getNowPlayingText());
                        }
                        Radio91517.this.updatePlayPauseButtons(true);
                        Radio91517.this.stopBlinking();
                        if (Radio91517.this.seekBar != null) {
                            Radio91517.this.seekBar.setProgress(0);
                        }
                        Radio91517.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows the no_track placeholder,
                    // which stays.
                    case Stopped: {
                        Radio91517.this.resetProgress();
                        Radio91517.this.updatePlayPauseButtons(false);
                        Radio91517.this.stopBlinking();
                        if (Radio91517.this.statusText != null && !Radio91517.this.statusText.equals(Radio91517.this.getString(R.string.no_track))) {
                            Radio91517.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through updatePlaybackUi, which restarts the one-second
                    // progress loop. Paused starts the time blinking.
                    case Playing: {
                        Radio91517.this.updatePlaybackUi();
                        Radio91517.this.updatePlayPauseButtons(true);
                        Radio91517.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio91517.this.updatePlayPauseButtons(false);
                        Radio91517.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = Radio91517.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // A missing SEEK_POSITION extra reads as 0, shown as the start of the track.
            if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio91517.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio91517.this.seekBar.setProgress(position);
                    Radio91517.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                Radio91517.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text shows the no_track placeholder. Example: the service is stopped and
            // the title reads "Song", so new text is replaced by "" and a stopped player does not
            // show a track name.
            if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio91517.this.audioService != null && Radio91517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio91517.this.statusText != null && !Radio91517.this.statusText.equals(Radio91517.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio91517.this.getString(R.string.no_track);
                }
                Radio91517.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes this test without doing anything. ERROR shows its message in
            // the title when one is given.
            if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio91517.this.setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService stays true only when a service exists and holds no playlist or a
            // matching one. The loaded playlist then replaces ours, is reconciled with the
            // service, shown, and saved straight back so the file keeps the stored modes.
            if ("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio91517.this.audioService == null || Radio91517.this.audioService.getPlaylist() != null && !Radio91517.this.audioService.getPlaylist().matches(Radio91517.this.playlist)) {
                    updateService = false;
                }
                // A loaded playlist takes its repeat mode from getRepeatMode and its shuffle mode
                // from getCurrentPlaylistMode, whatever the stored file held.
                Playlist.RepeatMode repeatMode = Radio91517.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio91517.this.getCurrentPlaylistMode();
                Playlist loaded = Radio91517_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Radio91517.this.playlist = loaded;
                    Radio91517.this.playlist.repeatMode = repeatMode;
                    Radio91517.this.playlist.shuffleMode = shuffleMode;
                    Radio91517.this.syncServicePlaylist(Radio91517.this.playlist);
                    Radio91517.this.refreshList();
                    Radio91517.this.savePlaylist();
                    if (updateService) {
                        Radio91517.this.audioService.setPlaylist(Radio91517.this.playlist);
                        Radio91517.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    Radio91517.this.updatePlaybackUi();
                    // A paused service on this playlist starts the time blinking again once the
                    // new playlist is in place.
                    if (Radio91517.this.audioService != null && Radio91517.this.isPlayingThisPlaylist() && Radio91517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio91517.this.startBlinking();
                    }
                }
                return;
            }
            // The file could not be used, so the playlist is rebuilt from the resource arrays
            // through expandPlaylist.
            if ("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio91517.this.expandPlaylist();
                return;
            }
            // Same flow as PLAYLIST_LOADED without the save, because the expansion intent already
            // asked the manager to save. The spinner stops whether or not a playlist came back.
            if ("net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio91517.this.audioService == null || Radio91517.this.audioService.getPlaylist() != null && !Radio91517.this.audioService.getPlaylist().matches(Radio91517.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio91517.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio91517.this.getCurrentPlaylistMode();
                Playlist expanded = Radio91517_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Radio91517.this.playlist = expanded;
                    Radio91517.this.playlist.repeatMode = repeatMode;
                    Radio91517.this.playlist.shuffleMode = shuffleMode;
                    Radio91517.this.syncServicePlaylist(Radio91517.this.playlist);
                    Radio91517.this.refreshList();
                    if (updateService) {
                        Radio91517.this.audioService.setPlaylist(Radio91517.this.playlist);
                        Radio91517.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                Radio91517.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status matters
            // here, and it stops the spinner. PlaylistStatus.valueOf throws
            // IllegalArgumentException for an unknown status name.
            if (!"net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app406510.Radio91517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Radio91517.this.stopRefreshAnimation();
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

}
