/*
 * Shows a fixed list of radio tracks and drives their playback through a bound AudioService, with
 * a bound AudioCacheService tracking cached copies. The list is built from resource arrays in
 * onCreate or, when Playlist.isExpandable allows, requested from the started
 * Radio86590_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver to install the list,
 * reconcile it with the service and redraw. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it. Track info runs through managed dialogs. Ringtone-style
 * actions chain a write-settings check, a storage permission request and SetRingtoneService,
 * carrying the choice in pendingRequestCode and pendingRequestValue.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the control buttons (onClick), for the PlaylistAdapter's row
 * clicks (onItemClick) and as its context menu builder (onCreateContextMenu). That is why
 * refreshPlaylistView passes this activity three times when it creates the adapter.
 */
public class Radio86590 extends MivorioActivity implements View.OnClickListener,
                                                                PlaylistAdapter.ItemClickListener,
                                                                PlaylistAdapter.ContextMenuListener {
    /**
     * Set once in onCreate and dereferenced without a null check by playTrackAt, the receivers and
     * several click handlers, so none of them may run before onCreate. Its adapter is created on
     * the first refreshPlaylistView call and is null until then.
     */
    protected RecyclerView recycler;
    /**
     * Obtained in onCreate. onStart registers every receiver through this same instance and onStop
     * unregisters them, so the receivers only get local broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null only between onStart and onStop. onStart checks for null, so
     * a second start without a stop does not register a duplicate, and onStop sets the field back
     * to null after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whenever this is set, onStop cancels the task with interruption allowed and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily when a Stopped broadcast arrives and cleared in onStop. progressRunnable
     * and the POSITION_CHANGED handler update it only when it is non-null; otherwise they change
     * just the time text.
     */
    private SeekBar seekBar;
    /**
     * Replaced by a freshly inflated layout each time onCreateDialog builds the track info dialog.
     * refreshInfoView fills it, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;

    private static final String EVENT_NAME = "Radio";
    /**
     * Key for the playlist position in the play intents sent to the audio service from
     * playTrackAt, onClick and the download-and-play context action.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app406510.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE";

    /**
     * Saved vertical scroll of the track info dialog. onSaveInstanceState refreshes it from the
     * live scroll view while the dialog shows, and refreshInfoView scrolls back to it once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track info dialog. showTrackInfoAsync writes them,
     * refreshInfoView draws them, and the saved instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog was asked for. It
     * is saved in the instance state so that onCreate can tell a fetch was under way.
     */
    AudioItem trackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * it is set to null whenever a fetch is dropped or its results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by isNewBadHtml. When a live stream's uri equals it,
     * onPrepareDialog skips the stream info fetch and shows the dialog with unknown info.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. refreshInfoView draws nothing
     * while it is false, and both ways of dismissing the dialog reset it.
     */
    boolean showingTrackInfo;

    /**
     * Named preference file returned by getAppPreferences and used only for the shuffle and repeat
     * modes. The list position, player state and current track go to the activity's own
     * getPreferences file instead.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.AudioActivity";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Shuffle and repeat values are stored as enum name() strings and read back with valueOf, so
     * renaming an enum constant makes an already stored value fail to parse.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId, and the share
     * actions pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * Keys for values kept in the saved instance state, so that the refresh action state and the
     * status text survive recreation.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode values.
     * requestRingtonePermission and onRequestPermissionsResult map them to the RingtoneManager
     * types for ringtone, notification and alarm respectively.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Activity request code for the system write-settings screen. onActivityResult recognises the
     * return by this value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * -1 in either field means no request is pending. The pair remembers which sound type and
     * which playlist position the user picked while the permission dialogs and system screens run
     * asynchronously.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Keys for the track info dialog state, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog. Each needs a distinct value.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The list shown on screen and offered to the service. It is null until onCreate builds it or
     * a manager broadcast delivers one, which is why most handlers check it.
     */
    private Playlist playlist;
    /**
     * Cached lookups of the control views. playTrackAt and onStop set the title view to null.
     * updateNowPlaying only rewrites the title while this field is null, so clearing it makes the
     * next update read the now-playing text again.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeText;
    private CacheSession playlistLoader;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. The receivers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Whether the list is managed by Radio86590_PlaylistManager. It decides whether onStop saves
     * the list file and whether onRestart reloads or re-expands the list.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and the service plays track 0 if the
     * service is idle, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu honours it once the item is available, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the list is expandable.
     */
    private boolean needRefreshAction;

    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Overwritten by applyToolbarTheme with the colour that tints the controls.
     */
    private int themeColor = -0x20000001;
    private int toolbarColor;
    private int blendedThemeColor = -0x20000001;

    /**
     * serviceStarting turns true as soon as bindService is requested and stays true until onStop.
     * As a result, onStart never binds twice, and onStop unbinds even if the connection never
     * arrived. serviceBound becomes true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Playlist index from the launch intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh launch, cleared after one use, and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * audioCacheBindRequested keeps bindService's return value, so onStop only unbinds a binding
     * that was actually made. audioCacheBound follows the connection callbacks.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * File names handed to the cache service and to the playlist manager. The playlist file is
     * used for loading, saving and expanding alike.
     */
    private static final String AUDIO_CACHE_FILE = "Radio86590_cache.dat";
    private static final String PLAYLIST_FILE = "Radio86590_playlist.json";

    /**
     * Gates for context menu entries and their handlers. With their initial values,
     * onCreateContextMenu adds the share entry but not the ringtone, notification or alarm
     * entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each run of progressTicker, which makes the time text blink.
     */
    private boolean progressVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfoAsync and onPrepareDialog use it to change dialogs
     * after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;


    /**
     * Builds the share text for an item. With a title, any non-empty album, artist and year are
     * appended in parentheses in that order, then the uri for remote items. Without a title the
     * uri alone is used, undecorated. Example: title "Jazz", no album, artist "Ann", year "1999"
     * and remote uri "u" give "Jazz (Ann, 1999) u", which is then wrapped in the listening_to
     * string. An empty result comes back as "" unwrapped, and the callers replace it with the app
     * name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            listeningTo = audioItem.title;
            if (listeningTo == null || listeningTo.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
                else {
                    listeningTo = "";
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    listeningTo += " (";
                    if (haveAlbum) {
                        listeningTo += album;
                        if (haveArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        listeningTo += artist;
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (audioItem.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }

        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Records the pending pair first, because the rationale dialog and onRequestPermissionsResult
     * only see these fields. If storage permission is already granted, it calls setRingtone at
     * once and clears the pair. Otherwise it asks for the permission, directly or after the
     * rationale, using requestCode as the request code so that onRequestPermissionsResult can map
     * it back to a sound type.
     */
    private void requestRingtonePermission(int requestCode, int requestValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests with pendingRequestCode as it stands
                // when clicked. Cancel, any other button and dismissal all clear the pair, so no
                // later result can act on an old choice.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio86590.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Any code other than the three sound types does nothing here, but the pair is still
            // cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends a LOAD action to the playlist manager with the file name and maximum age. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. On PLAYLIST_NOT_LOADED,
     * PlaylistManagerReceiver expands the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.action.LOAD", null,
                this, Radio86590_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument. The cancel
     * listener covers back presses and outside touches, which fire no button.
     */
    private void showPermissionDialog(String text,
                                       android.content.DialogInterface.OnClickListener listener,
                                       android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Drops the pending fetch at once, then posts the dialog work to handler so it runs after the
     * caller returns. With metadata, the title gains the song title after a blank line: "Station"
     * with song "Tune" gives "Station", two line separators, then "Tune". The stream section then
     * lists status, current and unique listeners, peak, maximum and bitrate. Without metadata that
     * section is empty.
     */
    void showTrackInfoAsync(final AudioItem audioItem, final StreamInfo metaData) {
        pendingTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    String info;
                    // != compares object identity, so only the exact object returned by
                    // StreamInfo.unknown() counts as no metadata here.
                    if (metaData != null && metaData != StreamInfo.unknown()) {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = metaData.getSongTitle().length() > 0
                                ? audioItem.title + line + line + metaData.getSongTitle()
                                : audioItem.title;

                        // A non-zero status selects the online text, and zero selects the offline
                        // text.
                        info = getString(metaData.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                    + line + getString(R.string.metadata_current_listeners,
                                        metaData.currentListeners,
                                        metaData.uniqueListeners)
                                    + line + getString(R.string.metadata_peak_listeners,
                                        metaData.peakListeners)
                                    + line + getString(R.string.metadata_max_listeners,
                                        metaData.maxListeners)
                                    + line + getString(R.string.metadata_bitrate,
                                        metaData.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked so that refreshInfoView hides their rows
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog: onPrepareDialog calls
                    // refreshInfoView, which draws nothing while the flag is false. The scroll
                    // offset was reset above, so the new content starts at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfoAsync does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        pendingTask = null;
        trackItem = null;
    }

    /** A newly shown info dialog starts scrolled to the top, as showTrackInfoAsync does. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. With lastBadHtml null, "a" gives
     * true and null gives false.
     */
    private boolean isNewBadHtml(String htmlFile) {
        return (htmlFile != null) && (!htmlFile.equals(lastBadHtml));
    }

    /**
     * Counts as playing only when the service also holds this activity's playlist, and shows
     * exactly one of play and pause. The buttons are looked up lazily because they come from the
     * layout inflated into the ViewStub.
     */
    private void updatePlayControls(boolean playing) {
        final boolean actuallyPlaying = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, which may be a different object.
     * It then stores the mode name with a synchronous commit, so getPlaylistShuffleMode sees it
     * immediately. A toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Goes through the service's setRepeatMode method rather than its list, and updates the local
     * list. It also stores the name for getPlaylistRepeatMode, which is where newly loaded
     * playlists take their repeat mode from.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Records the pair. On OK it opens the system write-settings screen for this package with
     * request code 50, and onActivityResult picks the pair up from there to continue with the
     * storage permission step. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Supplies this screen's layout to the base class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and given new
     * text each time.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the caller has none. In that case the text colour of the themed toolbar
     * context is used, provided the theme defines toolbar_theme; any other value is used as given.
     * The result tints the play, pause and stop icons and colours the title and elapsed time.
     * blendedThemeColor is derived from it through ThemeUtils.getAccentColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
            }
        }
        else {
            themeColor = color;
        }
        blendedThemeColor = themeColor;
        int colorAttr = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (colorAttr != 0) {
            blendedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorAttr), themeColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86590_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the controls' background alone. textColor is always passed on, so a -1
     * there makes applyToolbarTheme resolve the theme colour itself.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream, plus, for the ringtone type, that the device has
     * telephony. Any failure shows a long toast. On success it starts SetRingtoneService with the
     * item, the playlist folder and the type. type must be one of the three RingtoneManager
     * constants, because getRingtoneTypeName throws for anything else.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            Playlist curPlaylist = playlist;
            if (curPlaylist != null) {
                if (curPlaylist.isValidIndex(position)) {
                    audioItem = curPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio86590.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio86590.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio86590.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio86590.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio86590.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // A device without a telephony service is assumed to have a phone.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static final String SUFFIX = "_event";

    /**
     * Lower-cases the event name and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + SUFFIX;
    }

    /**
     * Looks the time view up lazily; nothing happens when the layout has none.
     */
    private void setCurrentTimeText(String elapsed) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(elapsed);
        }
    }

    /**
     * Marks the position current in the local list and takes the item from the adapter. Only when
     * there is both an item and a service does it hand the list to the service and start the play
     * action with the index. The title view is dropped so that updateNowPlaying rereads the
     * now-playing text. If the service is not bound yet, a bind is made and onServiceConnected
     * does the update instead.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            trackTitleText = null;
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Gets the service from the binder, refreshes the display and starts blinking when the
        // service is paused on this list. It then reconciles the lists: an empty service list
        // receives ours, and a matching one replaces ours. Finally, a pending auto-play runs only
        // if the service is idle, and it is cleared either way, so one launch auto-plays at most
        // once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
            }
            else if (playlist.matches(svcPlaylist)) {
                // The service's own instance is used from here on, so the list shows the service's
                // current track and state, and the adapter is switched to it.
                playlist = svcPlaylist;
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(svcPlaylist);
                }
            }
            // Idle means stopped, or paused while holding a different list, so auto-play never
            // interrupts this list's own paused or playing track.
            boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (idle) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (idle) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

        // Only the flag is cleared; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * After binding, switches the cache service's current file, then loads this activity's cache
     * file if one is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The playlist loader is dropped along with the binding.
            audioCacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Records the text first, so it can be saved and restored even while the title view is
     * missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Each entry encodes its action as the group id and the playlist position as the item id: 6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
     * both. Nothing is added for an invalid position, and the info entry appears only when the
     * item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int contextPosition) {
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem audioItem = playlist.getItem(contextPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        contextPosition,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setRingtone repeats later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                        contextPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2,
                        contextPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3,
                        contextPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        contextPosition,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played and logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio86590");
    }

    /**
     * Runs in the background to bring the cache service's per-item state in line with the files on
     * disk and with the player. It returns Boolean true when anything changed, so onPostExecute
     * redraws the list. The activity field must be set before execution, since doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86590 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean needUpdate = (Boolean) param;
            if (!isCancelled()) {
                if (needUpdate && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            boolean playingPlaylist;
            AudioItem curItem;
            int count;
            int i;
            if (activity.playlist == null ||
                    activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheSvc = activity.audioCacheService;
                }
                return false;
            }
            boolean networkAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            // With a service, curItem is AudioItem.empty() when the service holds another list.
            // Either way, isCurrentItem is only used together with playingPlaylist, so no row is
            // treated as current in that case.
            if (activity.audioService != null) {
                playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                curItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                count = activity.playlist.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.uri;
                        boolean isCurrentItem = item.isSameAs(curItem);
                        boolean redisplay = false;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // An item flagged as cached keeps the flag only if its file is still
                            // stored; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean isStored;
                                isStored = networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (!isStored) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    redisplay = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is flagged as cached when its file exists
                                // and reset to NONE when it does not. Either way the row is
                                // redrawn.
                                boolean isStored;
                                isStored = networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (isStored) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                redisplay = true;
                            }
                            CacheItem.CacheState cs = cacheItem.state;
                            // A queued item starts its download only when downloads are allowed
                            // and the item is downloadable and not a live stream.
                            if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if (cs == CacheItem.CacheState.PLAYING ||
                                    cs == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark on any row that is not the service's
                                // current track in this list becomes STOPPED.
                                if (!playingPlaylist ||
                                        !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    redisplay = true;
                                }
                            }
                        }
                        // This check runs for tracked and untracked items alike. The current row
                        // takes its state from the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused, otherwise unchanged.
                        if (playingPlaylist &&
                                isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                redisplay = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                redisplay = true;
                            }
                        }
                        if (redisplay) {
                            needUpdate = true;
                        }
                    }
                }
            }
            else {
                // Without a service only the cache checks run. continue skips items that need no
                // change, so needUpdate is set only for items whose flag or status was just
                // rewritten.
                count = activity.playlist.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.uri;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.cached) {
                                boolean isStored;
                                isStored = networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (!isStored) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isStored;
                                isStored = networkAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (isStored) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return needUpdate;
        }
    }

    /**
     * Builds a list from an expander given no tracks here, carrying this activity's folder,
     * automatic source, saved shuffle mode, repeat OFF and class name as id, and makes it the
     * manager's current playlist. The track resource arrays travel in the EXPAND intent, together
     * with the file name and a save-after-expanding flag. Refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86590_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio86590/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist curPlaylist = expander.build();
        Radio86590_PlaylistManager.setCurrentPlaylist(curPlaylist);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86590_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86590_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86590_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86590_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. When both a playlist and a service exist, it consumes pending
     * auto-play the same way onServiceConnected does: autoPlayTrack first, then track 0 for
     * autoPlayPending, each only when the service is stopped or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio86590));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !isCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        // Reached only after one of the auto-play branches, so the flag survives until a playlist
        // and the service are both present.
        autoPlayPending = false;
    }

    /**
     * Returns the named private preference file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name wins. Otherwise the mode comes from the local list, then from the service, and
     * finally defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null && prefs.getString(PREFS_SHUFFLE_MODE, null) != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, null));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Returns the stored name or OFF. Unlike the shuffle lookup, it never consults the list or the
     * service.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null ? prefs.getString(PREFS_REPEAT_MODE, null) : null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads from the activity's own preference file, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when that lookup returns -1 because no row is
     * fully visible, as with an empty list. It also stores the list's playback state name and
     * current index. It is called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREFS_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that matches this activity's. The whole activity uses
     * this to decide whether the service's state belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only the return from the write-settings screen is handled here. The result code is ignored
     * and the permission is checked afresh. If it is granted, the flow continues to the storage
     * permission step with the pending pair; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * trackItem is saved only while a fetch is pending, which lets onCreate see that one was under
     * way. The dialog's scroll offset is read from the live view only while the dialog shows;
     * otherwise the stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, trackItem);
        }
        state.putString(LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_ON_ACTION_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The info dialog gets a freshly inflated view each time it is created. Both OK and cancel
     * clear showingTrackInfo, so a later save does not record it as showing. Cancelling the
     * progress dialog cancels the fetch with interruption and removes the managed dialog, which
     * makes the activity drop it rather than keep it for reuse.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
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

    /**
     * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for dialog 2.
     */
    void refreshInfoView() {
        View itemView;
        TextView itemText;
        ScrollView sv;
        View itemHeading;
                // Draws nothing unless the dialog is meant to show and its view exists. There are
                // five optional sections: artist, album, year, stream status and description. Each
                // shows its heading, line and text only for a non-empty string and hides all three
                // otherwise. The title falls back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                itemText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (itemText != null) {
                    itemText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)));
                }
                itemHeading = trackInfoView.findViewById(R.id.artist_heading);
                itemView = trackInfoView.findViewById(R.id.artist_line);
                itemText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemText != null) {
                        itemText.setText(trackInfoArtist);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
                itemHeading = trackInfoView.findViewById(R.id.album_heading);
                itemView = trackInfoView.findViewById(R.id.album_line);
                itemText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemText != null) {
                        itemText.setText(trackInfoAlbum);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
                itemHeading = trackInfoView.findViewById(R.id.year_heading);
                itemView = trackInfoView.findViewById(R.id.year_line);
                itemText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemText != null) {
                        itemText.setText(trackInfoYear);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
                itemHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemText != null) {
                        itemText.setText(trackInfoShoutcast);
                        itemText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
                itemHeading = trackInfoView.findViewById(R.id.description_heading);
                itemView = trackInfoView.findViewById(R.id.description_line);
                itemText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemText != null) {
                        itemText.setText(trackInfoDescription);
                        itemText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the scroll view can reach the saved offset.
                        sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * For the progress dialog, this starts the fetch for trackItem. Live streams use
     * StreamInfoTask unless their uri is lastBadHtml, in which case the dialog shows unknown info
     * at once. Assets are opened as folder/uri and read by AssetInfoTask, and other items go to
     * RemoteInfoTask by uri. Each task is kept in pendingTask so that cancel and onDestroy can
     * stop it. With no trackItem, the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshInfoView();
                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                if (trackItem != null) {
                    final AudioItem audioItem = trackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackItem = audioItem;
                            StreamInfoTask.ResultListener itemListener = new Radio86590StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(itemListener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfoAsync(audioItem, StreamInfo.unknown());
                        }
                    }
                    else {
                        trackItem = audioItem;
                        TrackInfoCallback itemListener = new Radio86590TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(itemListener);
                            pendingTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                // The fallback folder is the one both expanders use. Folder
                                // "Radio86590/radio_playlist_6" with uri "a.mp3" gives
                                // "Radio86590/radio_playlist_6/a.mp3"; an empty folder leaves the
                                // uri as it is.
                                String folder = playlist != null ? playlist.folder : "Radio86590/radio_playlist_6";
                                String assetPath = fileName;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and the info
                                // dialog opens with unknown metadata, posted so that it happens
                                // after this prepare call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                trackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                                            showTrackInfoAsync(
                                                    audioItem, StreamInfo.unknown());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(itemListener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // Posted so the dialog is removed after onPrepareDialog returns rather than
                    // from inside it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless the service holds this list. The title is set only while the title view
     * field is null, which is the case after playTrackAt or onStop cleared it; later title changes
     * come from broadcasts. A position of -1 shows "0:00". While playing, the one-second progress
     * loop is restarted after any pending run is removed, so repeated calls never leave two loops
     * running.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(
                        currentPosition != -1 ?
                                TimeFormatter.format(currentPosition) :
                                "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressRunnable);
                    timeText.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle items
     * leave handled false, so the base class sees them too. Refresh saves the scroll position
     * before expanding the list. The repeat items count as handled only when a playlist exists.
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
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio86590");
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
                // The share text prefers the service's now-playing text, unless it is the no_track
                // string, followed by the uri of a remote current item. Otherwise it uses the
                // list's current item through buildListeningText. If neither yields text, it names
                // the app.
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += item2.uri;
                    }
                }
                else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        trackInfo = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is forced into the action bar with its icon, or else removed. The refresh
     * item is kept only when needRefreshAction is set, and a progress request made before the menu
     * existed is honoured now. Otherwise the item is removed and the field cleared, so the refresh
     * helpers do nothing. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The item id carries the playlist position and the group id the action; an id of -1 goes to
     * the base class. For the sound types, write-settings permission is checked first, and the
     * storage step follows either immediately or after the settings screen returns. Any listed
     * group returns true, even when its gate flag stops it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                }
                else {
                    requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                }
                break;
            case 2:
                if (notificationSoundAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                }
                else {
                    requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                }
                break;
            case 3:
                if (alarmSoundAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(ALARM_PERMISSION_REQUEST, position);
                }
                else {
                    requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                }
                break;
            // Shares one row's text, falling back to the app name when the row yields nothing.
            case 4:
                if (shareAllowed == false) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(position);
                    if (curItem != null) {
                        String trackInfo = buildListeningText(curItem);
                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    }
                    else {
                        Toast.makeText(Radio86590.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio86590.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Setting trackItem before showDialog lets onPrepareDialog start the fetch for this
            // row.
            case 6:
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(position);
                    if (curItem != null) {
                        trackItem = curItem;
                        showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // onCreateContextMenu here adds only groups 1, 2, 3, 4 and 6, while groups 11 to 19
            // act on whatever position their item id carries. Group 11 downloads an item that is
            // not a live stream and then plays it. The play intent carries the index, stream type,
            // playlist id, manager prefix and title, plus a PendingIntent that reloads the
            // playlist file.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Intent trackIntent;
                        PendingIntent pendingIntent;
                        trackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        trackIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        trackIntent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                        if (playlist != null) {
                            trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
                        }
                        trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio86590_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;
                        if (title != null && title.isEmpty() == false) {
                            trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio86590_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        // PendingIntent lookup ignores extras, so the request code is what tells
                        // two otherwise equal intents apart. Both codes here come from
                        // RequestCodes.next().
                        pendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        trackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                pendingIntent);

                        PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode, trackIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                            // intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio86590");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, either directly through a bound cache service or
            // by starting the service.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent2;
                        if (audioCacheService == null) {
                            intent2 = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                        else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, as a row click does.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio86590");
                break;
            // Pause (16) and stop (17) act only when the row is the service's current track in
            // this list.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlaying = (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(position));
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent3 = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent3);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlaying = (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(position));
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent4 = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent4);
                    }
                }
                break;
            // Group 18 resets the row's stored progress to 0, stopping playback first when the row
            // is playing. The list is redrawn whenever progress was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlaying = (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(position));
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter curAdapter = recycler.getAdapter();
                        if (curAdapter != null) {
                            curAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent6;
                        if (audioCacheService == null) {
                            intent6 = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent6.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent6);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * An empty grant array counts as denied. A grant sets the sound for pendingRequestValue. The
     * pair is cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, so it must be set
     * before the SAVE intent is sent; the intent itself only names the file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.action.SAVE", null,
                this, Radio86590_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio86590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // Both callers have already assigned the new list to the playlist field, so this
                // compares the service's list with the new list. If they differ, the new list must
                // match the service's list or nothing changes. The service's index is kept when
                // its item is still the service's current item. Otherwise the current item is
                // looked up in the new list, by indexOf and then by uri. Example: index 3 no
                // longer holds the current item, whose uri sits at 5, so 5 becomes current.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a list, so the
                // redrawn rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no list, the new one is handed over without any reconciliation.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Saves the list file unless the manager is already saving or expanding, then cancels the sync
     * task. It unbinds the audio service whenever a bind was requested, even one still connecting,
     * and the cache service only if its bind succeeded. It then stops the progress loop and
     * blinking, unregisters the receivers, drops cached views so the next start looks them up
     * again, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio86590_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioCacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBindRequested = false;
            audioCacheBound = false;
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }
        if (progressTicker != null) {
            progressTicker.stop();
        }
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Each run toggles the elapsed time between visible and invisible. It is started while paused,
     * and stopped on other states and in onStop.
     */
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                int visibility = (progressVisible ? View.VISIBLE : View.INVISIBLE);
                timeText.setVisibility(visibility);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Shows the service's position, or "0:00" for -1, and reposts itself one second later only
     * while the service plays, so the loop ends on its own when playback stops. It posts on the
     * seek bar when one exists and otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play gives this list to the service and plays its current index, or index 0 without a list.
     * Prev and next use the service only when it holds this list; otherwise they move the local
     * list's position and redraw without playing.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view == null) {
            return;
        }
        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio86590");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode. Repeat
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing list or mode
            // as OFF.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reads the player type preference and binds the audio service with a START action unless it
     * is already bound or binding. It binds the cache service, records whether that succeeded, and
     * registers the three receivers. The final updateNowPlaying call has an effect only when
     * audioService still refers to a service from an earlier binding, since onStop does not clear
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, AudioManager.STREAM_MUSIC);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBindRequested) {
            audioCacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position, playback state and current track are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Applies only to managed lists. An EXPANDED status expands the list again from resources, and
     * a SAVED status reloads the file with the one-day limit. Other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio86590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Cancels a pending info fetch and drops references before the base class destroys the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio86590_activity_title);
        // The stub is inflated before the button lookups below; if inflation returns null, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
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
        // A fixed-size RecyclerView with a linear layout manager; refreshPlaylistView attaches the
        // adapter later.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameResId(this);
        }
        // waitForRestore marks an info fetch that was under way at save time. If it is set or an
        // info dialog was showing, the playlist is loaded with a maximum age of 0.
        boolean waitForRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackItem != null) {
                waitForRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        boolean isFileActivation = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The auto-play index is read only on a fresh launch, so recreation does not start
                // playback again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            isFileActivation = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only for a fresh launch not marked
        // fromNotification.
        autoPlayPending = (savedInstanceState == null && !isFileActivation);
        // When the manager is already loading or expanding, no new request is sent. The list then
        // arrives through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which the receiver
        // registered in onStart handles, and refresh progress shows while it expands.
        boolean isPlaylistLoading = Radio86590_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistLoading) {
            // For a managed list, the file is loaded and the refresh item enabled. Otherwise the
            // list is built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86590_track_types, R.array.Radio86590_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        (!showingTrackInfo && !waitForRestore ?
                                PLAYLIST_MAX_AGE_MILLISECS :
                                0));
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio86590/radio_playlist_6";
                expander = expander.addTracks(this,
                        R.array.Radio86590_track_files,
                        R.array.Radio86590_track_titles,
                        R.array.Radio86590_track_descriptions,
                        R.array.Radio86590_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86590_track_types, R.array.Radio86590_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86590_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream, which is also the stream the service
        // is told to use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Reloads the content ad into the same layout when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ignores every broadcast unless the service holds this list. For STATE_CHANGED, the state
     * name is parsed with valueOf, which throws for a name that is not a PlaybackState. Each state
     * sets the buttons, title, time and blinking, and the list is redrawn for all of them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(message)) {
                    // Shows the new track's title and resets the time, while the controls already
                    // show pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (progressTicker != null && timeText != null) {
                            progressTicker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateNowPlaying restarts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (progressTicker != null && timeText != null) {
                            progressTicker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    // A stopped player resets the bar and time, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (progressTicker != null && timeText != null) {
                            progressTicker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty one is blanked while the player is
                // stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState audioState = audioService.getPlaybackState();
                    if (audioState == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when a message is present.
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * LOADED and EXPANDED first decide whether the service was on the old list, before replacing
     * it: true when the service has no list or one matching the old one. The new list then takes
     * the stored repeat and shuffle modes, is synced with the service and shown, and is handed to
     * the service when that test held. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio86590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a loaded list is written back here; the EXPAND intent already asked the
                    // manager to save after expanding.
                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();

                    // Blinking resumes when the service is paused on the new list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio86590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Refresh progress is hidden after expanding, even when no playlist came back.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.Radio86590.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name, and valueOf throws for an unknown name.
                // Only ERROR_EXPANDING changes anything, by hiding the refresh progress.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
