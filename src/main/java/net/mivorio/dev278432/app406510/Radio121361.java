/*
 * Runs a screen that lists a radio playlist, plays it and offers track info, sharing and sound
 * settings. Playback runs in AudioService and download state in AudioCacheService; both are bound
 * in onStart and unbound in onStop, which also registers and unregisters the three local broadcast
 * receivers. The playlist is either built straight from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Radio121361_PlaylistManager
 * service. That service's broadcasts reach PlaylistManagerReceiver, which installs the list into
 * the adapter and the audio service. Playback changes come back through AudioServiceReceiver
 * broadcasts, a one-second progressUpdater loop and a Blinker that flashes the time while paused.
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

public class Radio121361 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. Both share paths pass it to
     * AppUtils.getAppName to build the fallback "listening to" text when an item yields no text of
     * its own.
     */
    int appId = -1;
    /**
     * EVENT and CATEGORY are the values passed to Analytics.logEvent with the actions "Play" or
     * "Refresh". getEventKey lowercases EVENT, giving "radio_event".
     */
    private final static String EVENT = "Radio";
    private final static String CATEGORY = "Radio121361";
    /**
     * Obtained in onCreate. onStart registers all three receivers on this manager and onStop
     * unregisters them, so only broadcasts sent through LocalBroadcastManager reach this activity.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * File name the manager service loads from and saves to. requestLoad, expandPlaylist and
     * savePlaylistToFile all pass it, and context group 11 spells out the same name.
     */
    private final static String PLAYLIST_FILENAME = "Radio121361_playlist.json";
    /**
     * Null until onCreate builds it or PlaylistManagerReceiver installs the manager's list.
     * onServiceConnected may swap in the service's own instance when the two match, after which
     * both sides change the same object.
     */
    private Playlist playlist;
    /**
     * Holds the result of Playlist.isExpandable. When true, the list goes through the manager
     * service: onCreate loads it, onRestart reloads or re-expands it and onStop saves it. It is
     * kept in instance state as "PlaylistIsExpandable".
     */
    private boolean bundledPlaylist;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set wherever
     * bundledPlaylist is found true and is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshItem runs before the menu exists, so that onCreateOptionsMenu can expand
     * the refresh action once refreshItem is found. hideRefreshItem clears it.
     */
    private boolean progressWhenReady;
    /**
     * Non-null only between an onCreateOptionsMenu call with needRefresh set and the next one
     * without it. Its action view is expanded while expanding and collapsed by hideRefreshItem.
     */
    private MenuItem refreshItem;
    private CacheSession cacheSession;

    /**
     * Together with pendingTrackIndex, carries a sound request (type 1, 2 or 3, plus playlist
     * index) across the rationale dialog, the write-settings screen and the permission callback.
     * -1 means nothing is pending, and every exit path resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated when dialog 2 is first created. prepareTrackInfoDialog fills its sections and
     * onSaveInstanceState reads its scroll position, and both skip the work while it is null.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. prepareTrackInfoDialog does nothing
     * while it is false. It is saved as "ShowingTrackInfo", and onCreate uses it to decide the
     * load age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * prepareTrackInfoDialog scrolls back to it, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2. A section whose string is null or empty
     * is hidden. All of them are saved and restored across recreation under keys of the same name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. A non-null value restored in onCreate
     * counts as track info showing, and onSaveInstanceState stores it as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Holds the running stream, asset or remote info fetch. The progress dialog's cancel and
     * onDestroy cancel it; showTrackInfo and the asset error path clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new, so onPrepareDialog shows unknown
     * stream info without starting a fetch. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean keepAlive = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * trackTitleView and seekBar are looked up lazily. onStop clears both so they are found again
     * in the recreated layout. playTrack also clears trackTitleView, which makes the next
     * syncPlaybackUi rewrite the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * One Toast is created on first use and reused: each showToast call changes its text and shows
     * it again.
     */
    private Toast toast = null;

    /**
     * textColor and tintColor start at DEFAULT_COLOR and keep it if the toolbar theme attribute
     * cannot be resolved when applyThemeColors runs.
     */
    private final static int DEFAULT_COLOR = 0xDFFFFFFF;
    private int toolbarColor;
    private int textColor = DEFAULT_COLOR;
    private int tintColor = DEFAULT_COLOR;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. It is null
     * until binding completes, so nearly every control and receiver path checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop. While it is null, the download and delete
     * actions send intents to AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is true from the bindService call until onStop; serviceBound is true from
     * onServiceConnected until disconnection or onStop. onStart and playTrack check them so that
     * the audio service is not bound twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * cacheBindRequested holds bindService's return value, and onStop unbinds cacheConnection only
     * when it is true. cacheBound follows the connection callbacks.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Each flag gates one context-menu entry. onCreateContextMenu checks them when adding entries
     * and onContextItemSelected checks them again before acting. Ringtone, notification and alarm
     * start off; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * The last text passed to setTrackTitle, even when the view was not found. Receivers compare
     * it with the no_track string, and it is saved as "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * True only on a fresh create not opened from a notification. Whichever of updateAdapter or
     * onServiceConnected first has both a playlist and a service consumes it.
     */
    private boolean autoPlayOnStart;
    /**
     * Flips on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * the dialog error paths run on that thread's looper.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist index from the launch intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so that recreation does not replay it. -1 means none, and it is reset to -1 once
     * it has been acted on.
     */
    private int autoPlayTrack = -1;


    /**
     * Share text for one item. With no title, the uri alone is used. Otherwise the title is
     * followed by the present fields of album, artist and year in brackets, comma separated. For
     * example, title "Song", album "A", artist "B" gives "Song (A, B)". A shareable item then gets
     * a space and its uri. A null item, or one with neither title nor uri, yields "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String string = "";

        // With no title, the uri alone becomes the text. The bracketed fields and the second uri
        // are not added.
        if (audioItem != null && (audioItem.title == null || audioItem.title.length() <= 0)) {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                string = audioItem.uri;
            }
        }
        else if (audioItem != null) {
            StringBuilder append = new StringBuilder(audioItem.title);
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            // Only the present fields go inside the brackets. For example, artist "B" and year
            // "1999" without an album gives "Song (B, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                append.append(" (");
                if (hasAlbum) {
                    append.append(audioItem.album);
                    if (hasArtist) {
                        append.append(", ");
                        append.append(audioItem.artist);
                        if (hasYear) {
                            append.append(", ");
                            append.append(audioItem.year);
                        }
                    } else if (hasYear) {
                        append.append(", ");
                        append.append(audioItem.year);
                    }
                } else if (hasArtist) {
                    append.append(audioItem.artist);
                    if (hasYear) {
                        append.append(", ");
                        append.append(audioItem.year);
                    }
                } else if (hasYear) {
                    append.append(audioItem.year);
                }
                append.append(")");
            }
            string = append.toString();
            // Only remote items get their uri added. For example, title "Song" with no other
            // fields and remote uri u gives "Song u".
            if (audioItem.isRemote()) {
                String appendUri;
                if (string.length() > 0) {
                    appendUri = string + " ";
                } else {
                    appendUri = string;
                }
                string = appendUri + audioItem.uri;
            }
        }
        // An empty result returns "" rather than a formatted string, so callers can substitute the
        // app-name text.
        return string.length() > 0 ? this.getString(R.string.listening_to, string) : "";
    }

    /**
     * type is the context-menu group and request code: 1 ringtone, 2 notification, 3 alarm.
     * trackIndex is the playlist index. Both are kept in pending fields so the permission callback
     * knows what to set.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        // The sound is written through SetRingtoneService only after WRITE_EXTERNAL_STORAGE is
        // granted. Until then the request waits in the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the user has refused before, a rationale dialog comes first. Its OK asks again;
            // its Cancel or a dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so cases 1 to 3 in
                                // onRequestPermissionsResult map it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Radio121361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                return;
                            default:
                                Radio121361.this.pendingRingtoneType = -1;
                                Radio121361.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        Radio121361.this.pendingRingtoneType = -1;
                        Radio121361.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the type maps straight to a RingtoneManager constant.
            // Any other type sets nothing but still clears the pending fields.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing timeLimit in milliseconds as the
     * maximum age. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter falls through to expandPlaylist.
     */
    private void requestLoad(long timeLimit) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.LOAD", null, this, Radio121361_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which must branch on BUTTON_POSITIVE. Back or a
     * touch outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Receives the outcome of an info fetch, or StreamInfo.unknown() when no fetch is made. The
     * task and pending item are cleared first, so cancelling no longer reaches a finished task and
     * a later save does not store the item. The rest is posted to handler so that the dialog calls
     * run on its looper.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before dialog 2 opens.
                    Radio121361.this.removeDialog(3);
                    String connector;

                    // Without stream info, only the item title is shown and the status section
                    // stays empty, which hides it.
                    if (info == null || info == StreamInfo.unknown()) {
                        Radio121361.this.trackInfoTitle = item.title;
                        connector = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is placed after a blank line. For example, "Station" and
                        // song "Tune" give "Station", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Radio121361.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio121361.this.trackInfoTitle = item.title;
                        }
                        // Builds one line each for online or offline (status non-zero means
                        // online), current and unique listeners, peak, maximum and bitrate.
                        connector = Radio121361.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio121361.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Radio121361.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Radio121361.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Radio121361.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Radio121361.this.trackInfoShoutcast = connector;
                    // Artist, album and year are blanked, so those sections are hidden for
                    // streams.
                    Radio121361.this.trackInfoArtist = "";
                    Radio121361.this.trackInfoAlbum = "";
                    Radio121361.this.trackInfoYear = "";
                    Radio121361.this.trackInfoDescription = item.description;
                    Radio121361.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view through prepareTrackInfoDialog only while it is set.
                    Radio121361.this.showingTrackInfo = true;
                    showDialog(2);
                    Radio121361.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the task and pending item, as showTrackInfo does first; the track info pieces call it. */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /** A new dialog always opens scrolled to the top, as in showTrackInfo; the pieces call it. */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be the same
     * object, then stores it under "PLAYLIST_MODE", where getShuffleMode looks first. A null or
     * empty string shows no toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * Goes through AudioService.setRepeatMode rather than the field, then updates the local list
     * and stores the name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, and false for null. While
     * lastBadHtml is null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Maps the name through the cache service's getCachedPath and checks that the file exists. It
     * returns false while the cache service is unbound or the name is null or empty.
     */
    boolean isCachedFile(String filePath) {
        boolean cached = false;
        if (this.audioCacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(this.audioCacheService.getCachedPath(filePath)).exists()) {
            cached = true;
        }
        return cached;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * for the phone ringtone only, a cellular device. Each refusal shows a long toast. The two
     * lookup errors share messageId so that a single toast appears at the end. The actual write
     * runs in SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtone(int indexToSet, int ringtoneType) {
        int messageId = 0;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(indexToSet)) {
                    audioItem = playlist.getItem(indexToSet);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds pass on
                        // any device.
                        if (hasCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneServiceIntent = new Intent(Radio121361.this, SetRingtoneService.class);
                            ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneServiceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            Radio121361.this.startService(ringtoneServiceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                }
            } else {
                messageId = R.string.error_no_playlist;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use. The text is dropped silently if the layout has no such
     * view.
     */
    private void setCurrentTime(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in instance state even
     * when no view is shown.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Used instead of setRingtoneWithPermission when canWriteSettings is false. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from the pending fields once the permission is granted.
     */
    private void requestWriteSettings(int ringtoneType, int track) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        int REQUEST_CAN_SET_AS_RINGTONE = 50;
                        Radio121361.this.startActivityForResult(settingsIntent, REQUEST_CAN_SET_AS_RINGTONE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveClickListener, cancelListener);
    }


    /**
     * Receives the audio service's local broadcasts, registered in onStart. Nothing happens unless
     * this playlist is the one loaded in the service, so playback of another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio121361.this.isPlayingThisPlaylist()) {
                if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; Enum.valueOf throws for null
                    // or any other string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: title from the service, pause button shown,
                        // blinking stopped, and progress and time reset to zero.
                        case Preparing:
                            if (Radio121361.this.audioService != null) {
                                Radio121361.this.setTrackTitle(Radio121361.this.audioService.getNowPlayingText());
                            }
                            applyPlayingState(true);
                            Radio121361.this.stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Radio121361.this.resetSeekAndTime();
                            applyPlayingState(false);
                            Radio121361.this.stopBlinking();
                            // The title is cleared unless it already shows the no_track text,
                            // which then stays visible after stopping.
                            if (Radio121361.this.statusText != null && !Radio121361.this.statusText.equals(Radio121361.this.getString(R.string.no_track))) {
                                Radio121361.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncPlaybackUi restarts the one-second progress loop, and the time
                            // stops blinking.
                            Radio121361.this.syncPlaybackUi();
                            applyPlayingState(true);
                            Radio121361.this.stopBlinking();
                            break;
                        // The play button returns and the time starts blinking until the next
                        // state change.
                        case Paused:
                            applyPlayingState(false);
                            Radio121361.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so that row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = Radio121361.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio121361.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        Radio121361.this.seekBar.setProgress(seekPosition);
                        Radio121361.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                        Radio121361.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text is replaced by
                    // "" when the service is stopped and the current status is neither null nor
                    // no_track, so a stopped player does not show a stale title.
                    String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                    if (!(msg == null || msg.length() == 0)) {
                        if (!(Radio121361.this.audioService == null || Radio121361.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Radio121361.this.statusText == null || Radio121361.this.statusText.equals(Radio121361.this.getString(R.string.no_track)))) {
                            msg = "";
                        }
                    } else {
                        msg = Radio121361.this.getString(R.string.no_track);
                    }
                    Radio121361.this.setTrackTitle(msg);
                } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio121361.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional string directly.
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

    /**
     * A request to show playing is honoured only when this playlist is the one in the service.
     * Play and pause are always shown one at a time: playing hides play and shows pause.
     */
    private void applyPlayingState(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means the text color is taken from the toolbar_theme attribute. If that attribute does
     * not resolve, the previous textColor is kept. The tint is the theme's accent color, with
     * textColor as the fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        // The text color is applied as an SRC_IN filter to the play, pause and stop icons and as
        // the text color of the title and time views. Views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The current index is set before the service is involved, so the list marks the chosen row
     * even when the service is not yet bound. Nothing is played when the adapter has no item at
     * that position or the service is null.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;

        if (currentItem != null && this.audioService != null) {
            // The service gets this playlist with autoplay off, then a play intent carrying
            // TRACK_INDEX.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioManager.STREAM_MUSIC;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes the next syncPlaybackUi call write the new now-playing
            // title.
            trackTitleView = null;
            // When not bound yet, the same intent is used for binding and onServiceConnected syncs
            // the UI; otherwise the UI is synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static String getEventKey() {
        return (EVENT).toLowerCase() + "_event";
    }

    /**
     * Re-expands the list from the four resource arrays in the manager service, which saves it
     * afterwards and answers with PLAYLIST_EXPANDED. The settings template is handed over through
     * setLoadedPlaylist before the service starts. The refresh action shows progress until the
     * answer or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent = new Intent("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio121361_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio121361/radio_playlist_86";
        // The template carries the stored shuffle mode, with repeat off. PlaylistManagerReceiver
        // later overwrites both modes with the stored values.
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio121361_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121361_track_files);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121361_track_titles);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121361_track_descriptions);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121361_track_types);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistServiceIntent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. The autoplay part needs both a playlist and the service.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio121361));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScroll();

        if (playlist == null || audioService == null) {
            // autoPlayOnStart stays set here, so onServiceConnected can still start playback once
            // the service binds.
            return;
        }
        // A track from the launch intent is played only if the service is stopped, or is
        // paused on a different playlist. It is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean match = this.playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayOnStart) {
                return;
            }
            boolean match = this.playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrack(0);
            }
        }
        // Only the autoPlayOnStart path reaches this line; the track path clears it above.
        autoPlayOnStart = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The scroll position and last
     * state go to getPreferences, a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: stored "PLAYLIST_MODE", then the current playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only the stored "REPEAT_MODE" counts, never the playlist; OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the "listIndex" saved by savePrefs, or to row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's playback state and current index when a list exists.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Leaves the time view visible, so a blink that stops on its invisible phase does not hide the
     * time.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound service and a local playlist that matches the service's list. Most UI
     * updates from the service depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * The write-settings permission exists only from API 23 (M); earlier versions always pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekAndTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also true when no TelephonyManager is available. Only devices reporting PHONE_TYPE_NONE
     * count as lacking cellular.
     */
    private boolean hasCellular() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu yet, only progressWhenReady is set, and onCreateOptionsMenu expands the action
     * later.
     */
    private void showRefreshItem() {
        boolean start = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        progressWhenReady = start;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's position. If the
     * service holds a different list that does not match the new one, it returns without changing
     * the service, so other playback continues. If the service has no list, the new one is set
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list by identity and then by
                    // uri. For example, a track at index 4 that moved to index 2 leaves the new
                    // list at 2. An index not found is ignored.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Binding callbacks for the audio service. The UI is synced first, then the list is reconciled
     * and any pending autoplay is consumed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty matching service list replaces the local one, so the activity and
                // service share one instance. An empty or missing service list receives the local
                // one instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Radio121361.this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        Radio121361.this.audioService.setAutoPlay(false);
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
                // Idle means stopped, or paused on a different list. After adopting a matching
                // list above, paused on this list is not idle, so a paused track is not restarted.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A launch track takes precedence and also clears autoPlayOnStart, so at most one
                // autoplay happens per launch.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service. switchCurrentFile runs before loadFileIfAvailable
     * on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio121361_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; the Blinker decides the timing.
     * startBlinking and stopBlinking drive it on pause and resume.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once, then posts itself again after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio121361.this.audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 is passed to the seek bar as is; ProgressBar clamps progress to its
                        // range.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * These receivers are created and registered in onStart when null, then unregistered and
     * cleared in onStop, so each is registered at most once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT, "Play", CATEGORY);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Item ids carry the playlist position and group ids carry the action, which
        // onContextItemSelected reads back. The info entry is added only for an existing item, and
        // the ringtone entry also needs a cellular device.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121361_activity_title);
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When the permission is now granted and
        // a request is pending, it continues through the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode ==
                50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v == null ? 0 : v.getId();
        if (id == R.id.play) {
            // Play resends this playlist and its current index, or 0 without a playlist, so the
            // button also takes over from another list.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio121361.this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(playIntent);
                Radio121361.getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent(Radio121361.EVENT, "Play", CATEGORY);
            }
            return;
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Radio121361.this, this.audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio121361.this, this.audioService.getClass());
                startService(stopIntent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service is playing this list it moves the track. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Radio121361.this, this.audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio121361.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getShuffleMode, so a stored preference wins over the playlist's own
            // field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, reading the current mode from
            // the playlist rather than from preferences.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateContextMenu. -1 and unknown groups
     * go to the superclass. Groups 1..3 set sounds, 4 shares, 6 shows track info, and 11..19
     * control download and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        boolean played = false;
        int position = item.getItemId();
        // -1 means the entry carries no position and goes to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // From API 23 without the write-settings permission, the system settings
                        // screen comes first and the request waits in the pending fields.
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        int toastId = 0;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = this.buildListeningText(audioItem);
                                // An item that yields no text shares the app-name line instead.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                toastId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastId = R.string.error_no_playlist;
                        }

                        if (toastId != 0) {
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // pendingItem to choose and start the fetch.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep PendingIntents apart, since the platform
                            // reuses a PendingIntent whose intent matches ignoring extras, which
                            // would carry an older track's extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio121361_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            // The playback intent also carries a PendingIntent that reloads the
                            // playlist file through the manager.
                            final Intent loadIntent = Radio121361_PlaylistManager.createLoadIntent(this, "Radio121361_playlist.json");
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // The play intent is handed to the cache service to fire with the
                                // download, either directly or inside a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                played = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads without playing. Without a bound cache service, the intent
                            // is sent after the switch.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    played = true;
                    break;
                case 16:
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = AudioManager.STREAM_MUSIC;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        // Resets the saved position of the item to 0. The player is also reset when
                        // this playlist is the one loaded in the service.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = AudioManager.STREAM_MUSIC;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that fall back to an intent set serviceIntent, which is started once here after
            // the switch.
            if (serviceIntent != null) {
                this.startService(serviceIntent);
            }
            // Only the download-and-play and play groups log a "Play" event.
            if (played) {
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent(Radio121361.EVENT, "Play", CATEGORY);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio121361_activity_title);
        // radio_controls is inflated into the music_controls stub. NO_ID keeps the inflated root's
        // own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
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


        // setHasFixedSize tells the RecyclerView that item changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        // The local flag also turns true when a pending fetch item is restored, so a pending fetch
        // counts as showing for the load-age choice.
        boolean showTrackInfo;
        Bundle state = savedInstanceState;
        if (state != null) {
            showTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = state.getString("LastBad7Html");
            this.pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            bundledPlaylist = state.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent myIntent = this.getIntent();
        boolean fromNotification = false;
        if (myIntent != null) {
            // The launch track is read only on a fresh create, so recreation does not replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = myIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies to a fresh start but not to reopening from the notification or to
        // recreation.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list to PlaylistManagerReceiver.
        if (!Radio121361_PlaylistManager.isLoadingOrExpanding(this)) {

            this.bundledPlaylist = Playlist.isExpandable(this, R.array.Radio121361_track_types, R.array.Radio121361_track_files);

            if (this.bundledPlaylist) {
                this.needRefresh = true;
                // load immediately while track info is shown or pending, otherwise accept a day-old copy
                this.requestLoad(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);

            } else {

                // Non-expandable lists are built synchronously from the four resource arrays. The
                // folder names the asset directory that onPrepareDialog prefixes when opening
                // asset files.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio121361/radio_playlist_86";
                expander = expander.addTracks(this, R.array.Radio121361_track_files,
                        R.array.Radio121361_track_titles,
                        R.array.Radio121361_track_descriptions,
                        R.array.Radio121361_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {

            if (savedInstanceState == null) {
                this.bundledPlaylist = Playlist.isExpandable(this, R.array.Radio121361_track_types, R.array.Radio121361_track_files);
                needRefresh = bundledPlaylist;
            }
            // An expansion in progress shows refresh progress now, or once the menu exists.
            if (Radio121361_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the trackInfo fields. OK or cancel clears showingTrackInfo, so later
            // prepares and saves skip it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Radio121361.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio121361.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Its cancel stops the running fetch and
            // removes the dialog only when a task exists.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio121361.this.trackInfoTask != null) {
                            Radio121361.this.trackInfoTask.cancel(true);
                            Radio121361.this.trackInfoTask = null;
                            Radio121361.this.pendingItem = null;
                            Radio121361.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        // The refresh item exists only for manager-backed lists. A pending progress request is
        // applied once the item is found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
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

    @Override
    public void onDestroy() {
        // The running fetch is cancelled, and the service reference is dropped before the
        // superclass tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String shareText = "";
            // While the service has a track, its now-playing text is used unless it is the
            // no_track text. A remote current item adds its uri; for example, "listening to X"
            // plus uri u becomes that text, a space, then u.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildListeningText(audioItem);
            }
            // Any empty result falls back to the app-name line, so the share sheet never receives
            // empty text.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so updateAdapter can restore it when
            // the expanded list arrives.
            savePrefs();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent(Radio121361.EVENT, "Refresh", CATEGORY);

            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row is saved on every pause, so restoreScroll finds it after any
        // return.
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo* fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
        TextView load;
        View separatorLine;
        View heading;
        // Does nothing until dialog 2's view exists and showingTrackInfo is set. Each section
        // below, with its heading, line and text, is shown only when its string is non-empty.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            load = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (load != null) {
                String title;
                // An empty title still shows the track_has_no_title text rather than a blank line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = Radio121361.this.getString(R.string.track_has_no_title);
                }
                load.setText(title);
            }
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            separatorLine = this.trackInfoView.findViewById(R.id.artist_line);
            load = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.VISIBLE);
                }
                if (load != null) {
                    load.setText(this.trackInfoArtist);
                    load.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (load != null) {
                    load.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            separatorLine = this.trackInfoView.findViewById(R.id.album_line);
            load = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.VISIBLE);
                }
                if (load != null) {
                    load.setText(this.trackInfoAlbum);
                    load.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (load != null) {
                    load.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            separatorLine = this.trackInfoView.findViewById(R.id.year_line);
            load = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.VISIBLE);
                }
                if (load != null) {
                    load.setText(this.trackInfoYear);
                    load.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (load != null) {
                    load.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            separatorLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            load = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.VISIBLE);
                }
                if (load != null) {
                    load.setText(this.trackInfoShoutcast);
                    load.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (load != null) {
                    load.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling before layout would have no height to reach.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio121361.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on each show. Dialog 3 starts the fetch for pendingItem, whose
        // result reaches showTrackInfo or the TrackInfoCallback.
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream with a new uri fetches stream info through StreamInfoTask. A
                    // uri equal to lastBadHtml goes straight to unknown info.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask.ResultListener streamInfoCallback = new Radio121361StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    this.pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            new Radio121361TrackInfoCallback(Radio121361.this, item).onTrackInfo(trackInfo);
                        }
                    };
                    // Asset files are opened relative to the playlist folder, or the fixed folder
                    // when there is no playlist. For example, uri "a.mp3" opens
                    // "Radio121361/radio_playlist_86/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            final String audioFolderPath = this.playlist != null ? this.playlist.folder : "Radio121361/radio_playlist_86";
                            if (audioFolderPath != null && !"".equals(audioFolderPath)) {
                                uri = audioFolderPath + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Radio121361.this, getString(R.string.error_track_has_no_audio, item.title), Toast.LENGTH_LONG).show();
                                        Radio121361.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio121361.this.removeDialog(3);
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
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes. An empty result, which occurs
        // when the request is interrupted, counts as denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared after every result, granted or not, and for other
        // request codes too.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-backed lists, returning re-expands a list last expanded, reloads a saved
        // list up to a day old, and does nothing for other statuses.
        if (this.bundledPlaylist) {
            AdManager.refresh();
            PlaylistStatus status = Radio121361_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestLoad(86400000L);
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
        // Marks a configuration-change restart; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.bundledPlaylist);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries the music stream as player type, and the serviceBinding guard
        // keeps a bind that is still in progress from being repeated.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            // Binding creates the service if needed.
            this.bindService(startIntent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        // Tried once per start; the result decides whether onStop unbinds.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Adding DEFAULT does not exclude broadcasts sent without categories, since an intent
            // matches when its categories are a subset of the filter's.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date when the service was already bound before this start.
        this.syncPlaybackUi();
    }

    private void syncPlaybackUi() {
        // Acts only when this playlist is loaded in the service. The title is written only when
        // the view has not been looked up yet, which playTrack and onStop arrange.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeStr;
                if (position != -1) {
                    timeStr = TimeFormatter.format(position);
                } else {
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                // Existing callbacks are removed before posting, so only one progress loop runs.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(progressUpdater);
                    this.timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            applyPlayingState(this.audioService.isPlaying());
        }
    }

    /**
     * Passes the current list through setLoadedPlaylist, the same slot getLoadedPlaylist returns
     * in the receiver, then asks the manager to save it to PLAYLIST_FILENAME.
     */
    private void savePlaylistToFile() {
        Intent playlistServiceIntent = new Intent("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.action.SAVE", null, this, Radio121361_PlaylistManager.class);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio121361_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(playlistServiceIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list unless the manager is already saving or expanding, since an expansion
        // saves on its own.
        if (this.bundledPlaylist && !Radio121361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while binding is still in progress, so onStart can bind afresh next time.
        if (this.serviceBound || serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            serviceBinding = false;
        }
        // The cache reference is cleared with the binding, and later cache actions use intents
        // until the next connection.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped so the next start looks them up again, and refresh progress is
        // collapsed until a later broadcast or menu call shows it.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTitle) {
        // -1 leaves the controls background unchanged. swatchTitle goes to applyThemeColors, where
        // -1 selects the theme color.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTitle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with files on disk and with what the service is playing, off the
     * main thread. The activity field must be set before execute, because doInBackground reads its
     * playlist and services. The result says whether any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio121361 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            AudioItem audioItem;
            int i;
            Boolean itemsAltered = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean activeNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // The service's current item is the comparison target only when the service
                    // plays this list; otherwise AudioItem.empty() is used.
                    audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(audioItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {

                                    // A cached file counts as valid only while the file exists. A
                                    // flag without it is cleared.
                                    boolean validCachedFile = activity.isCachedFile(cacheItem.fileName);
                                    if (!validCachedFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemsAltered = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCachedFile = activity.isCachedFile(cacheItem.fileName);
                                    if (validCachedFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsAltered = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart downloading only while the network is
                                // connected, and only when downloadable and not live.
                                if (activeNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !itemIsPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsAltered = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING, PLAYING or PAUSED. In any
                            // other service state, continue skips marking the list as changed.
                            if (samePlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                itemsAltered = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the file checks run. Records already
                    // consistent are skipped, so itemsAltered turns true only when something
                    // changed.
                    int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean validCachedFile = activity.isCachedFile(cacheItem.fileName);
                                    if (!validCachedFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCachedFile = activity.isCachedFile(cacheItem.fileName);
                                    if (validCachedFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                itemsAltered = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemsAltered;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsAltered = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && itemsAltered && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives the manager's broadcasts and installs each delivered list as the activity's
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;

            if ("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsDue;
                // The new list is pushed to the service only when the service exists and either
                // has no list or plays a matching one.
                if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    playlistIsDue = false;
                } else {
                    playlistIsDue = true;
                }
                // Both modes are read before the playlist field is replaced, so without a stored
                // shuffle mode the previous list's mode carries over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Radio121361_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list always starts with the stored repeat mode and the current shuffle mode.
                    // Saved repeat and shuffle settings in the file are overridden here.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's position moves onto the new list first, then
                    // the adapter shows it, then the list is saved back to the file.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylistToFile();
                    if (playlistIsDue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } else if ("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUpdate;
                if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    serviceUpdate = false;
                } else {
                    serviceUpdate = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as a load, but without saving here, because expandPlaylist asked the
                // manager to save after expanding. Refresh progress ends afterwards.
                loadedPlaylist = Radio121361_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshItem();
            } else if (!"net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && ("net.mivorio.dev278432.app406510.Radio121361.PlaylistManager.broadcast.ERROR".equals(action))) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action) || "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
