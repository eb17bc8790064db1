/*
 * Shows a radio station playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService and cached files through a bound AudioCacheService. The playlist
 * either is built at once from resource arrays in onCreate or is requested from the
 * Radio114416_PlaylistManager service, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast hands
 * the list over through that manager's static current playlist. Playback state comes back as local
 * broadcasts that AudioServiceReceiver turns into title, time, button and blink updates, and only
 * while the service holds a list matching this one. Track details follow a fixed path: the context
 * menu stores pendingTrack and shows the progress dialog, onPrepareDialog starts a task, and the
 * task's callback fills the trackInfo fields and shows the info dialog. onStart binds the services
 * and registers the receivers, and onStop undoes each of those steps, so the two must stay paired.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The playlist adapter calls back into this activity for row taps (onItemClick) and long presses
 * (onCreateContextMenu), and the three control buttons share onClick, so every user action reaches
 * the service through methods here.
 */
public class Radio114416 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Ids for the legacy showDialog mechanism: DIALOG_GET_TRACK_INFO is the spinner shown while
     * details load, and DIALOG_TRACK_INFO is the result dialog that onPrepareDialog fills from the
     * trackInfo fields.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;
    /**
     * These request types also serve as the permission request codes passed to requestPermissions,
     * so onRequestPermissionsResult can switch on the code to know which sound slot to set.
     */
    private final static int PICK_RINGTONE = 1;
    private final static int PICK_NOTIFICATION_SOUND = 2;
    private final static int PICK_ALARM_SOUND = 3;
    /**
     * Stays -1 until onCreate resolves the app name resource; it is then passed to
     * AppUtils.getAppName to build the share text when no track can be described.
     */
    int listeningIconRes = -1;
    /**
     * Context menu actions travel as the menu item's group id while the item id carries the row
     * position; onContextItemSelected switches on the group id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * These share numeric values with the PICK_ constants but live in a separate namespace, the
     * menu group ids, and are mapped to PICK_ values in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Colors are ARGB ints; applyToolbarColor replaces both from the toolbar theme or from the
     * swatch color, and the controls, title and time are tinted with textColor.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing so it survives in the
     * saved instance state; the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * May be swapped for the service's own instance in onServiceConnected when the two lists
     * match, so shuffle, repeat and index changes then act on the object the service plays.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only if both are false and onStop unbinds if either is true, which
     * keeps a single binding per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Carry the ringtone type and row position across the permission dialog, the system permission
     * prompt and the write-settings screen; -1 in either means nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingRequestAction = -1;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * One Toast is reused so a new message replaces the shown text instead of queueing another
     * popup.
     */
    private Toast toast = null;
    /**
     * Switches for the context menu entries; onContextItemSelected checks each again, so an entry
     * disabled here does nothing even if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on each blinker tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private CacheSession infoTask;
    /**
     * cacheBindRequested holds what bindService returned and decides whether onStop unbinds;
     * cacheBound only tracks the live connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private int lastRotation = -1;
    private CacheSyncTask cacheTask;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; it is
     * used once by refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    /**
     * Item whose details are being fetched; it is set before the progress dialog is shown, cleared
     * by every completion path, and saved in the instance state so a recreated activity can fetch
     * again.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last stream whose detail fetch returned nothing or failed; hasNewHtml
     * compares against it so a repeat request for that uri shows the item's own data without
     * starting another fetch. Volatile because it is written from listener callbacks.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and reused; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written just before showDialog(DIALOG_TRACK_INFO) and saved in the
     * instance state, so the dialog can be rebuilt with the same content after recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; refreshPending records a refresh
     * spinner requested before that item existed.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    /**
     * True only on a fresh start that did not come from a notification; it asks for track 0 to
     * start once both the list and the service are ready.
     */
    private boolean autoPlayPending;
    private MenuItem refreshItem;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in the next onPause, so it is true
     * only while a configuration change is under way.
     */
    private boolean configChanging;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The blinker can tick before setTimeText has located the time view, so a missing view
            // just skips the tick; the flip follows the visibility change, so a full on and off
            // cycle takes two ticks.
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Yields "radio_event": the literal is lowercased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates the layout that onCreate then searches for the control stub, the list and the
        // ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114416_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Refreshes the seek bar and elapsed time from the service's position each second; it reposts
     * itself only while the service reports playing, so a pause or stop ends the loop without any
     * explicit cancel.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the service is connected, and the loop then does not repost
            // either.
            if (Radio114416.this.audioService != null) {
                if (Radio114416.this.seekBar != null) {
                    int timeNow = Radio114416.this.audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar then gets -1 and
                    // the time shows "0:00", otherwise for example 75000 is formatted by
                    // TimeFormatter.
                    if (timeNow != -1) {
                        Radio114416.this.seekBar.setProgress(timeNow);
                        Radio114416.this.setTimeText(TimeFormatter.format(timeNow));
                    } else {
                        Radio114416.this.seekBar.setProgress(timeNow);
                        Radio114416.this.setTimeText("0:00");
                    }
                    // The repost goes through the seek bar's handler, so removeCallbacks on the
                    // time view in updateNowPlaying and onStop does not clear this copy.
                    if (Radio114416.this.audioService.isPlaying()) {
                        Radio114416.this.seekBar.postDelayed(Radio114416.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view that setTimeText has just looked up.
                    int timeNow = Radio114416.this.audioService.getPosition();
                    if (timeNow != -1) {
                        Radio114416.this.setTimeText(TimeFormatter.format(timeNow));
                    } else {
                        Radio114416.this.setTimeText("0:00");
                    }
                    if (Radio114416.this.audioService.isPlaying()) {
                        Radio114416.this.timeView.postDelayed(Radio114416.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", author "A" and album "B" give "Song (A,
     * B)". A composer goes in the same list after the author. A remote item adds its uri after a
     * space. Without a title only the uri is used, and with neither "" is returned.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String author = item.artist;
                // The middle slot of the list is filled from item.year.
                String composer = item.year;
                String album = item.album;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAuthor || hasComposer || hasAlbum) {
                    name = title + " (";
                    if (hasAuthor) {
                        name = name + author;
                        if (hasComposer) {
                            name = name + ", " + composer;
                        }
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                    } else if (hasComposer) {
                        name = name + composer;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                    }
                    name = name + ")";
                } else {
                    name = title;
                }
                // Remote items get their uri appended, so "Song (A, B)" becomes "Song (A, B) "
                // followed by the uri.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            } else {
                // With no title the uri alone names the item; a null or empty uri leaves the name
                // empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    name = item.uri;
                }
            }
        }
        // A non-empty name goes into the listening_to format string, so callers receive the full
        // sentence, or "" when there was nothing to describe.
        return (name.length() == 0) ? "" : getString(R.string.listening_to, name);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before handing a track to SetRingtoneService; the type and row
     * are stored first so that the dialog, the permission result or the settings return can pick
     * them up later.
     */
    private void checkPermissionAndSet(int requestType, int requestAction) {
        pendingRequestType = requestType;
        pendingRequestAction = requestAction;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio114416.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button both drop the stored request, as does
                            // dismissing the dialog through the cancel listener below.
                            default:
                                pendingRequestType = -1;
                                pendingRequestAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestAction = -1;
                    }
                };
                showConfirmDialog(message, clickHandler, cancelHandler);
                return;
            } else {
                // When no rationale is due the system prompt is shown straight away; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                return;
            }
        } else {
            // Permission already held: the PICK_ type becomes a RingtoneManager type, for example
            // PICK_ALARM_SOUND becomes TYPE_ALARM, and the request runs now; an unknown type sets
            // nothing.
            switch (requestType) {
                case PICK_RINGTONE:
                    setRingtone(requestAction, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PICK_NOTIFICATION_SOUND:
                    setRingtone(requestAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PICK_ALARM_SOUND:
                    setRingtone(requestAction, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request has been served, so the pending values return to -1.
            pendingRequestType = -1;
            pendingRequestAction = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a saved copy no older
     * than maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. 86400000 is 24 hours, and 0 is passed from onCreate when track
     * details were pending.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.LOAD", null, this,
                Radio114416_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio114416_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons and tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Clears the pending fetch and posts the dialog update to the main handler, so it runs after
     * the current callback finishes; the info dialog then shows the item's title and description
     * plus any stream statistics.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // StreamInfo.unknown() is compared by identity, so only that exact instance
                    // counts as no data.
                    if (info == null || info == StreamInfo.unknown()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        // A non-empty current song is added below the item title after a blank
                        // line, for example "Station", two separators, then "Song X"; an empty one
                        // leaves the title as is.
                        trackInfoTitle = (info.getSongTitle().length() > 0
                                ? (item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle())
                                : item.title);
                        // A non-zero status counts as online; the lines that follow list
                        // listeners, peak, maximum and bitrate, each separated by the platform
                        // line separator, with no separator after the bitrate.
                        String status = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = status + LINE_SEPARATOR;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + LINE_SEPARATOR;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + LINE_SEPARATOR;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + LINE_SEPARATOR;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to both the activity's list and the service's list, which can be separate
     * objects, and is stored by name under PLAYLIST_MODE, where getPlaylistMode finds it first;
     * commit writes synchronously.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                current.shuffleMode = mode;
            }
        }
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode is set through the service method and on the activity's list, then stored
     * under REPEAT_MODE; PlaylistManagerReceiver reapplies the stored value to every list it
     * receives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * True only for a non-null url that differs from lastBadHtml, so a null url or the uri that
     * last failed both give false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The path is resolved by the cache service, so with no cache connection or no file name the
     * answer is false without touching the disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service holds a list matching this one, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the system screen that grants changing system settings, started with request code 50;
     * onActivityResult resumes the stored request from there.
     */
    private void showWriteSettingsDialog(int requestType, int requestAction) {
        pendingRequestType = requestType;
        pendingRequestAction = requestAction;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestAction = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestAction = -1;
            }
        };
        showConfirmDialog(message, clickHandler, cancelHandler);
    }

    /**
     * Empty or null messages are dropped; otherwise the shared toast gets the new text and is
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

    /**
     * The time view is looked up lazily and cached; onStop does not clear it, so it stays cached
     * for the activity's life.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * A textColor of -1 means resolve the color from the toolbar theme attribute; if the theme
     * attribute is missing the previous textColor stays. The accent color is then derived from the
     * same theme, with textColor as the fallback.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.textColor);
        }

        // The play, pause and stop images are tinted with SRC_IN, so only their shapes take the
        // text color.
        android.widget.ImageView button = (android.widget.ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (android.widget.ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        button = (android.widget.ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item and, for
     * ringtones only, telephony; the first check that fails shows a long toast, otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex))
                        ? playlist.getItem(itemIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone slot is refused on devices without a phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state keeps the title even
        // while the view cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the row the current index, then hands the list to the service and asks it to play that
     * row; if the service is not bound yet it is bound here and onServiceConnected refreshes the
     * screen, otherwise updateNowPlaying does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so a list with no adapter yet starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list. Player type STREAM_MUSIC is the same value sent as PLAYER_TYPE everywhere in this class.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(svcIntent);
            // updateNowPlaying sets the title only when titleView is null, so clearing it here
            // makes the next refresh fetch the new now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three known types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Builds an empty template list with this screen's folder, stored shuffle mode, repeat OFF and
     * the class name as id, stores it in the manager, then asks the manager to fill it from the
     * four resource arrays and save the result; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio114416_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio114416/radio_playlist_76";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is stored in the manager before the service intent is sent.
        Radio114416_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114416_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114416_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114416_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114416_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio114416_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then serves a pending auto
     * play. A start happens only when the service is stopped, or paused on another list, so a list
     * paused here is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio114416);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit row from the launch intent wins over the plain auto play; it is cleared
            // whether or not playback started.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flag below is left alone.
                return;
            }
            // If the list or the service was still missing, neither flag was touched and
            // onServiceConnected serves them later.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared with the other audio code, unlike getPreferences, which
        // is private to this activity.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins; without one the mode comes from the activity's list,
     * then the service, and finally SEQUENTIAL. valueOf throws if the stored name is no longer a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        String stored = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // No stored name means OFF.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" value that saveListState writes; 0 when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible, together
            // with the list's playback state name and current index.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            scrollIndex = (scrollIndex != RecyclerView.NO_POSITION)
                    ? scrollIndex
                    : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list matching this one, whether it is playing, paused
        // or stopped.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M there is no write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE says otherwise.
        return tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh item's action view acts as the spinner; before the menu exists the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu created later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only while the service holds this list: it sets the title when titleView has been
     * reset, shows the position or "0:00", and restarts the one-second progress loop while
     * playing.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText((position != -1)
                            ? TimeFormatter.format(position)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Removing before posting keeps only one pending progress tick on the
                            // time view.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent, together with the
     * file name it is saved under.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.action.SAVE",
                null, this, Radio114416_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio114416_playlist.json");
        Radio114416_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track if it is the same list
    private void syncServicePlaylist(Playlist newList) {
        // Runs only with a connected service and a list; if the service has no list yet the new
        // one is simply handed over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this activity's list object by isEqualTo, the
                // index work is skipped and only the playback state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service list that does not match the new one belongs to another screen, so
                    // the service keeps it and nothing is handed over.
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one actually playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri, and -1 means not found.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newList.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found is left unapplied, so the new list keeps its own current
                    // row.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the RecyclerView NO_POSITION value -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play",
                "Radio114416");
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef, and the null checks below allow for
            // that reference yielding nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                // A service that is paused on this list resumes the blinking time right away,
                // before any state broadcast arrives.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty one gets this activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // This covers a playlist that was ready before the service connected. As in
                // refreshList, the track starts only when the service is stopped, or paused on
                // another playlist.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Serves an auto play that refreshList could not serve because the service was not
                // yet connected; both flags are cleared whether or not a track started.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;

        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service switches to "audio_cache.dat" and then loads this
            // screen's "Radio114416_cache.dat" if it exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio114416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the cache bound flag and the info task; audioCacheService itself is cleared in
            // onStop.
            cacheBound = false;
            infoTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into screen updates, but ignores them all while the
     * service holds another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // throws for null or unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time view and a
                    // zeroed seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the elapsed time until another state
                    // stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here, since onStop clears the cached
                        // one.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is null or already shows the
                        // no_track text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; text arriving while the service is
                // stopped and a real title is showing becomes "" instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService == null
                        || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // Status text is okay
                } else {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list and is offered to the service, a missing saved file triggers an expand from resources,
     * and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old list; a service with no list counts as a match.
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // A loaded list always gets the stored repeat mode and the mode from getPlaylistMode, not the
                // values it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The list itself is read from the manager's static slot, not from the intent.
                Playlist newList = Radio114416_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service first receives the list with its index carried
                    // over, then the adapter is refreshed and may auto play, and then the list is
                    // saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy to load, the list is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio114416_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner is hidden even when the manager's slot was empty.
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Brings the cache service's records in line with the files on disk and with what the service
     * is playing; a true result redraws the list. The activity field must be set before execute,
     * since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio114416 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            if (list != null && cacheService != null) {
                // When storage cannot be verified every existence check is false, so cached items
                // lose their flag and downloaded ones fall back to NONE.
                boolean verify = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                final AudioService svc = activity.audioService;
                if (svc != null) {
                    boolean isThisPlaylist = activity.playlist.matches(svc.getPlaylist());
                    // For another screen's list an empty item stands in for the current track, so
                    // isSameAs finds no row in this list.
                    AudioItem track = (isThisPlaylist)
                            ? svc.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean trackListed = item.isSameAs(track);
                            if (cacheService.isTracked(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A record marked cached whose file is gone loses the flag; a
                                // DOWNLOADED record without the flag gets it back if its file
                                // exists, or returns to NONE.
                                if (cacheItem.cached) {
                                    boolean exists = verify && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = verify && activity.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            cacheService.setItemFlag(key, true);
                                        } else {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadDefault(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A record that claims to be playing or streaming is marked
                                    // STOPPED unless it is the current track of the list the
                                    // service holds.
                                    boolean shouldStop = !isThisPlaylist || !trackListed;
                                    if (shouldStop) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (!isThisPlaylist || !trackListed) {
                                continue;
                            }
                            // For the current track the record follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (svc.isPlaying()) {
                                if (svc.isStreaming()) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else if (svc.isPaused()) {
                                cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the disk checks above are made, skipping records that
                    // are consistent.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.isTracked(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (verify && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verify && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list as it is even if records changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives stream details from StreamInfoTask and moves each answer to the UI thread before
     * touching the dialogs.
     */
    public class AudioItemLoadListener implements StreamInfoTask.ResultListener {
        private final Radio114416 activity;
        private final AudioItem audioItem;

        public AudioItemLoadListener(Radio114416 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(final StreamInfo info) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result records the uri in lastBadHtml, so the next request for
                        // the same stream skips the fetch, and the dialog shows the item's own
                        // data.
                        if (info == null) {
                            activity.lastBadHtml = audioItem.uri;
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        } else {
                            showTrackInfo(audioItem, info);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(String html, int code) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastBadHtml = audioItem.uri;
                        showTrackInfo(audioItem, StreamInfo.unknown());
                    }
                });
            }
        }

        /**
         * A cancel closes only the progress dialog, and the pending fields are cleared so nothing
         * waits for a result.
         */
        public void onStreamInfoCanceled() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(activity));
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, final int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            final Menu menu = contextMenu;
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the write-settings screen; with the grant the
            // stored request continues and may still ask for storage permission, without it the
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestAction != -1) {
                        checkPermissionAndSet(pendingRequestType, pendingRequestAction);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestAction = -1;
                }
                break;

            default:
                break;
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
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and plays its current row; with no
                // list, row 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(svcIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio114416");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this list; otherwise they
            // move the local current row and redraw the list without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svcIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svcIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the mode via getPlaylistMode, so a stored preference decides the
            // current state even if the list holds another value.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;

            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position and the group id holds the action, as set in
        // onCreateContextMenu. An id of -1 goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // With settings writable the storage permission is checked next; otherwise the
                    // write-settings dialog comes first and onActivityResult continues from there.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PICK_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(PICK_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PICK_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsDialog(PICK_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PICK_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsDialog(PICK_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String name = describeItem(audioItem);
                            // When the item yields no description the share text names the app
                            // instead.
                            String label = (name.length() == 0)
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, listeningIconRes))
                                    : name;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause applies only when the row is the current row of a list the service
                    // holds; other rows are ignored.
                    boolean playingThisItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            position);
                    if (playingThisItem) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(svcIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY_DOWNLOADED:
            case CONTEXT_MENU_PLAY: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio114416");
                break;
            }

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            case CONTEXT_MENU_RESET_POSITION:
                // For the current row playback is stopped and its stored progress set to 0; for
                // another row only the progress is reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        // The item is stored before showing the spinner, because onPrepareDialog
                        // reads pendingTrack to choose and start the fetch.
                        pendingTrack = info;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                        // Two request codes are drawn so the load and play PendingIntents stay
                        // distinct; the play intent is fired once the download finishes and
                        // carries a PendingIntent that reloads this screen's playlist.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = info.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (list != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114416_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio114416_PlaylistManager.createLoadIntent(this,
                                "Radio114416_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent afterLoad = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (afterLoad != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(info.uri, false, true, afterLoad);
                            } else {
                                Intent actionIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                                actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", afterLoad);
                                startService(actionIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play",
                                    "Radio114416");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                        // Without a cache connection the download is requested by intent with
                        // autoplay off; with one, the service's default download is used.
                        if (audioCacheService == null) {
                            Intent actionIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                            actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        } else {
                            audioCacheService.downloadDefault(info.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        // Deleting likewise uses an intent when the cache service is not bound.
                        if (audioCacheService == null) {
                            Intent actionIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            actionIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", info.uri);
                            startService(actionIntent);
                        } else {
                            audioCacheService.deleteCachedFile(info.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114416_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The control stub is replaced by the radio control layout; an inflation that returns
            // nothing hides the stub.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        if (listeningIconRes == -1) {
            listeningIconRes = AppUtils.getAppNameResId(this);
        }
        boolean hasLastHtml = false;
        if (savedInstanceState != null) {
            // Restoring pendingTrack and the trackInfo fields lets an interrupted detail fetch or
            // an open info dialog come back after recreation.
            trackInfoShowing = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            hasLastHtml = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_REFRESH_ACTION_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto play row and flag apply only to a fresh start; a recreation or a launch
            // from the notification leaves playback alone.
            autoPlayTrack = (savedInstanceState == null)
                    ? intent.getIntExtra("AutoPlayTrack", -1)
                    : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        // When the manager is idle: an expandable list is loaded from its saved file, with age 0
        // if details were pending or showing and one day otherwise; a fixed list is built right
        // here from the four resource arrays and shown.
        if (!Radio114416_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114416_track_types,
                    R.array.Radio114416_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                requestPlaylistLoad(hasLastHtml || trackInfoShowing
                        ? 0L
                        : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio114416/radio_playlist_76";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio114416_track_files,
                        R.array.Radio114416_track_titles,
                        R.array.Radio114416_track_descriptions,
                        R.array.Radio114416_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list;
            // only a fresh start recomputes whether the list can expand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114416_track_types,
                        R.array.Radio114416_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114416_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes the dialog; if no
                        // task is pending the dialog is just dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share icon enabled the share item is always shown in the bar with its icon;
        // otherwise it is removed.
        if (shareIconEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Sharing prefers the service's now-playing text, adding the uri of a remote item;
                // without a track in the service it describes the list's current row, and with
                // nothing at all it names the app.
                AudioItem currentItem = null;
                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = describeItem(playlist.getCurrentItem());
                }
                String label = (name.length() == 0)
                        ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, listeningIconRes))
                        : name;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so refreshList can return to it when
                // the new list arrives.
                saveListState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh",
                        "Radio114416");
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return (handled) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row, playback state and current index are saved on every pause.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView article = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (article != null) {
                        article.setText(trackInfoArtist);
                        article.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (article != null) {
                        article.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                article = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (article != null) {
                        article.setText(trackInfoAlbum);
                        article.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (article != null) {
                        article.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                article = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (article != null) {
                        article.setText(trackInfoYear);
                        article.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (article != null) {
                        article.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                article = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (article != null) {
                        article.setText(trackInfoShoutcast);
                        article.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (article != null) {
                        article.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                article = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (article != null) {
                        article.setText(trackInfoDescription);
                        article.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // otherwise the saved offset could exceed the content height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (article != null) {
                        article.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams use StreamInfoTask unless the uri is the one recorded in
                // lastBadHtml, which goes straight to the item's own data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        Radio114416.AudioItemLoadListener listener = new Radio114416.AudioItemLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {
                    pendingTrack = item;
                    Radio114416.TrackInfoLoadedCallback callback = new Radio114416.TrackInfoLoadedCallback(this, item);
                    // Assets are read from the playlist folder; for example folder
                    // "Radio114416/radio_playlist_76" and uri "a.mp3" open
                    // "Radio114416/radio_playlist_76/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio114416/radio_playlist_76";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets()
                                    .openFd(path)});
                        } catch (java.io.IOException ex) {
                            // An asset that cannot be opened falls back to the item's own title
                            // and description.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item the spinner is simply removed.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PICK_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PICK_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PICK_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestAction = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio114416_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_REFRESH_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info dialog's current scroll offset is read from the live view so recreation reopens
        // it at the same place.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_REFRESH_ACTION_KEY, refreshPending);
        outState.putBoolean(REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio114416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio114416_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Receives tag details for asset and remote items and moves each result to the UI thread
     * before updating the dialogs.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        private final Radio114416 activity;
        private final AudioItem audioItem;

        public TrackInfoLoadedCallback(Radio114416 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            // A null trackInfo (tags not readable) is the not-loaded case.
            if (trackInfo == null) {
                onTrackInfoNotLoaded();
                return;
            }
            final String title = trackInfo.title;
            final String album = trackInfo.album;
            final String artist = trackInfo.artist;
            final String year = trackInfo.year;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        // An empty or missing tag title falls back to the playlist item's title;
                        // stream statistics are cleared because this path has none.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * Tags that could not be read still open the info dialog, filled with the item's own title
         * and description.
         */
        public void onTrackInfoNotLoaded() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(activity, audioItem));
                        }
                    }
                });
            }
        }

        /**
         * A cancel only removes the spinner.
         */
        public void onTrackInfoCanceled() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(activity));
                        }
                    }
                });
            }
        }
    }

    // Shows the track info dialog with only what the playlist item itself carries
    static final class ShowTrackInfoRunnable implements Runnable {
        private final Radio114416 activity;
        private final AudioItem audioItem;

        ShowTrackInfoRunnable(Radio114416 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            // The spinner is removed before the info dialog is shown, and the tag fields are
            // emptied so sections left from an earlier item stay hidden.
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.trackInfoShowing = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when a fetch ends without anything to show: it only removes the spinner.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Radio114416 activity;

        TrackInfoErrorRunnable(Radio114416 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int color) {
        if (darkColor != -1) {
            toolbarColor = darkColor;
            android.widget.LinearLayout layout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
