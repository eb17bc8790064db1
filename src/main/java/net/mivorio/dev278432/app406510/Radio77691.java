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
 * The three interfaces make this activity the receiver of the control buttons' clicks (onClick)
 * and of the adapter's row clicks and row context menus; refreshList passes this activity to the
 * PlaylistAdapter constructor three times, once for each listener role.
 */
public class Radio77691 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the string step by step: "Radio" lowercased is "radio", and appending "_event" gives
     * "radio_event". It has no side effects.
     */
    private static String getAnalyticsEventName() {
        String key = "Radio";
        key = key.toLowerCase();
        key += "_event";
        return key;
    }

    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop; the null check is what keeps a second onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart while null, dropped in onStop,
     * so playlist manager results that arrive while the activity is stopped are not seen here.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * The list the screen shows. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one, which is why nearly every
     * method checks it for null first. The object is replaced whole, never merged, and
     * onServiceConnected may swap it for the service's own matching instance.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSession pendingDialog;

    // CacheSyncTask - for synchronizing cached audio to items on the UI
    private CacheSyncTask cacheSyncTask;


    /**
     * Tint for the play, pause and stop icons and the title and time text. The starting value is
     * kept only until applyThemeColor, called at the end of onCreate and from
     * onToolbarSwatchReady, resolves a color from the toolbar theme or receives one.
     */
    private int playColor = -536870913;
    /**
     * Derived from playColor in applyThemeColor, using the toolbar theme's accent when the theme
     * resolves.
     */
    private int accentColor = -536870913;
    /**
     * -1 means not looked up yet; onCreate fills it once through AppUtils, and the share actions
     * use it to name the app when there is no track text.
     */
    private int appNameResId = -1;
    /**
     * Ringtone kind of the request in progress: 1 ringtone, 2 notification sound, 3 alarm, the
     * same numbers as the context menu groups and the permission request codes. -1 means nothing
     * is pending, and every path that finishes or abandons a request sets it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the row whose sound is being set, kept alongside
     * pendingPermissionRequest across the dialogs and system screens; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Gates both adding the ringtone entry in onCreateContextMenu and acting on group 1 in
     * onContextItemSelected; with false here that entry is not offered.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Same double gate for the notification sound entry, group 2.
     */
    private boolean notificationSoundEnabled = false;
    /**
     * Same double gate for the alarm sound entry, group 3.
     */
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the per-row share entry, group 4, when building and when handling the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the toolbar share action; when false it removes that
     * menu item.
     */
    private boolean showShareAction = true;

    // Posts track info updates to the UI thread
    private final Handler handler = new Handler();



    // Media (Radio)

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of refreshList
     * or onServiceConnected first runs with both a playlist and a service tries to play track 0
     * and then sets it to false, so the auto-start happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when the activity hands over a non-configuration instance, that is during a
     * configuration change, and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Play, pause and stop views are found lazily and cached; updatePlayPauseButtons keeps exactly
     * one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. playTrack and onStop set it back to null, and updateNowPlayingUi copies
     * the service's now-playing text into the title only while it is null, so nulling it is what
     * makes the next UI update refresh the title.
     */
    private TextView trackTitleView;
    /**
     * Cached elapsed-time view; it is also the view the blinker toggles and one of the two views
     * progressUpdater is posted on.
     */
    private TextView timeCurrentView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state and compared against the no_track string when the player stops.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the list and whether onRestart reloads or re-expands it, and
     * it is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Only set while the refresh action exists, i.e. while needRefreshAction is true; otherwise
     * null so the refresh animation methods skip the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is false once the action view is expanded or stopped.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    // Shoutcast metadata

    int trackInfoScrollY;
    /**
     * The dialog 2 content view, inflated anew each time onCreateDialog builds that dialog;
     * prepareTrackInfoDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen; set before showDialog(2) and
     * cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * Title line of the track info dialog; every path that shows the dialog sets it, falling back
     * to the item's own title.
     */
    String trackInfoTitle;
    /**
     * The album, artist and year fields may be null or empty; prepareTrackInfoDialog hides the
     * heading, divider and text of any empty section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status and listener figures built by setStreamTrackInfo; empty for tracks that are
     * not live streams.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description; its section is the only one that restores the saved
     * scroll position.
     */
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the lookup, cleared when the lookup ends, and saved as a parcelable
     * so a recreated activity reopens the waiting dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel handler cancel it, and
     * each finishing path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is written and read from different threads. isNewTrackInfo treats a uri
     * equal to it as already known, and it is carried across recreation in the saved state.
     */
    volatile String lastBadHtml;


    /**
     * Last toolbar swatch color received in onToolbarSwatchReady, also used as the controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" launch extra, or -1. It takes priority
     * over autoPlayOnStart and is reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True only between the cache service's onServiceConnected and onServiceDisconnected or
     * onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Holds the boolean returned by bindService, so a bind that failed is tried again on the next
     * onStart, and onStop only unbinds when a bind actually succeeded.
     */
    private boolean cacheBindRequested;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed activity type label handed to the superclass's analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the same localized string shown in the toolbar.
        return getString(R.string.Radio77691_activity_title);
    }

    /**
     * Empty body with no call to super, so any superclass handling of the user leaving is not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Shows a confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or an outside touch goes to the cancel listener instead, so callers reset their state in
        // both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the superclass restore runs here; this activity reads its own saved values from the
     * same bundle in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, the one that holds the music_controls stub, the recycler
        // and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Tears down the track info lookup and timers before the activity goes away.
     */
    @Override
    public void onDestroy() {
        // cancel(true) on an AsyncTask keeps its onPostExecute from running, so a late lookup
        // result is not delivered to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Stops the blinker so it no longer toggles the time view.
        stopBlinker();
        // Drops the service reference; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Chooses the shuffle mode in this order: the "PLAYLIST_MODE" value saved by setPlaylistMode,
     * then the activity's playlist, then the service, then SEQUENTIAL. For example a saved
     * "SHUFFLE" wins even if the loaded playlist says SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Look for a mode setting
        final Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not an exact constant
        // name, so only names written by setPlaylistMode belong under this key.
        if (null != savedMode) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = defaultValue;
            }
        }
        return shuffleMode;
    }

    /**
     * Unlike getPlaylistMode this consults only the saved "REPEAT_MODE" value, defaulting to OFF,
     * and never the playlist or service; a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = null != prefs ? prefs.getString("REPEAT_MODE", null) : null;
        return null != savedMode ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's special grant, checked with
        // Settings.System.canWrite; older releases grant it with the manifest, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    // Returns true unless the device reports that it has no phone radio
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager is counted as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone radio.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Checks that shared external storage is mounted for reading and writing; setRingtone
        // refuses to start otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult can find the
     * kind and row. With the storage permission already granted the sound is set at once; if the
     * system advises a rationale a confirm dialog asks first; otherwise the system prompt is shown
     * directly, and its answer arrives in onRequestPermissionsResult under requestCode, which is
     * the ringtone kind.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog explaining why we need whatever permission we need
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK asks the system with pendingPermissionRequest as the
                                    // request code, which equals requestCode here, so the result
                                    // maps back to the right ringtone kind.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button
                                        ActivityCompat.requestPermissions(Radio77691.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, or any other button, abandons the request and clears
                                    // both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back or an outside touch abandons the request the
                                // same way as Cancel.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the
                // result of the request.
            }
        } else {
            // Maps the kind to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no asynchronous step remains on this path.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone kinds; a denial or a cancelled request, which gives empty
        // result arrays, skips setRingtone. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {       // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {       // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {       // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after every result, including codes handled by the superclass, so a pending
        // ringtone request never outlives a permission answer.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Used when canWriteSettings is false. After the user agrees it opens the system screen that
     * grants write-settings access to this package, using request code 50; onActivityResult then
     * continues with the storage permission step, keeping the kind and row in the pending fields
     * meanwhile.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        // Show dialog explaining why we need whatever permission we need
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Respond to result of MANAGE_WRITE_SETTINGS dialog
                boolean canWriteSettings = canWriteSettings();
                // The settings screen's result code does not say whether access was granted, so
                // canWriteSettings is checked again. When granted and both pending values are set
                // the flow moves on to the storage permission; otherwise the request is dropped.
                if (canWriteSettings) {
                    if (pendingPermissionRequest != -1) {
                        if (pendingItemIndex != -1) {
                            requestStoragePermissionForRingtone(pendingPermissionRequest, pendingItemIndex);
                        }
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
            default:
                break;
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Plain default back handling.
        super.onBackPressed();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (null == text || 0 == text.length()) return;
        // Created once with empty text and then given each message with setText, which is what
        // lets one Toast be reused.
        if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (null == toast) return;
        toast.setText(text);
        toast.show();
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it can be saved and reapplied even if the
        // title view is not in the layout yet.
        statusText = title;
        // Looked up again whenever the cached view was cleared by playTrack or onStop.
        if (null == trackTitleView) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) trackTitleView.setText(title);
    }

    /**
     * Format: title (artist, album, year), leaving out the missing parts, followed by a space and
     * the uri for streams. Example: "Song" with artist "A", no album and year "1999" gives "Song
     * (A, 1999)". Without a title, only the uri is used. The result is wrapped in the
     * listening_to string. With neither title nor uri it is "", so callers fall back to the app
     * name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (null != item) {
            String title = item.title;
            if (null != title && 0 < title.length()) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && 0 < artist.length();
                boolean hasAlbum = null != album && 0 < album.length();
                boolean hasYear = null != year && 0 < year.length();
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                String url = item.uri;
                boolean isStream = item.isRemote();
                if (isStream) {
                    // Within this branch the title is non-empty, so the separating space is always
                    // added before a stream's uri.
                    if (0 < title.length()) {
                        title += " ";
                    }
                    title += url;
                }
                nowPlaying = title;

            } else {
                // With no title, the uri alone becomes the text, and an empty uri leaves the
                // result empty.
                String url = item.uri;
                if (null != url && 0 < url.length()) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to; callers test for "" to use their own
        // fallback.
        return 0 == nowPlaying.length() ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a series of checks, each ending with a long toast on failure: external storage mounted,
     * a playlist exists, the index is valid, the item is not a live stream, and, for the ringtone
     * type only, the device has a phone radio. It then starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type; that service reports back through the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (null != playlist) {
            AudioItem item = null;
            // An index outside the playlist leaves the item null and ends in the
            // could-not-get-item toast.
            if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            if (null != item) {
                // A live stream has no fixed file, so it is refused for every sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // still set on devices without one.
                if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;

                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts. Any other type
     * throws IllegalArgumentException, so only the three constants may be passed.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Looks the time view up lazily, as setTrackTitle does for the title, and skips the update
     * while it is absent.
     */
    private void setCurrentTimeText(String text) {
        if (null == timeCurrentView)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrentView) timeCurrentView.setText(text);
    }

    /**
     * Marks the index as current on the activity's playlist, then reads the item through the
     * adapter, so index is a row position. Nothing more happens without an item or a bound
     * service. Otherwise the playlist is handed to the service, the service's play action is
     * started with the track index, and the UI is refreshed now or, if the binding is not up yet,
     * by onServiceConnected after binding.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (null != playlist) playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate before anything can call this; the adapter may still be
        // null before refreshList runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(index);
        }
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio77691.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes updateNowPlayingUi copy the new now-playing
                // text from the service.
                trackTitleView = null;
                // bindRequested is set before binding so onStart does not bind a second time while
                // this bind is pending.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // The row saved by saveListState in this activity's own preferences file; 0, the top,
            // when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (null != layoutManager) {
            // NO_POSITION, for example when no row is completely visible, is stored as 0 so the
            // restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == listIndex) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77691");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. The group id of each entry is the action and
        // the item id is the row position, which onContextItemSelected decodes.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the refusal in setRingtone.
            if (ringtoneEnabled && isCellularPhone()) {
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
    }

    /**
     * Obtained through the binder in onServiceConnected; null until then and again after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Set before each bindService call and cleared in onStop, so only one bind for the audio
     * service is outstanding at a time.
     */
    private boolean bindRequested = false;

    /**
     * Connects the activity to the audio service and settles which playlist object both use, then
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through the binder's serviceRef; the result is null-checked
            // below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (null != audioService) {
                // A service paused on this playlist should show a steady time, so the blinker is
                // stopped.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
            }
            // If the service already holds a non-empty playlist that matches this one, the
            // service's instance is adopted and given to the adapter, so rows show the service's
            // current track and state; otherwise this activity's playlist is pushed to the
            // service.
            if (null != playlist && null != audioService) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (null != audioServicePlaylist && 0 != audioServicePlaylist.size()) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||: playback may start when the service is stopped, or
                // when it is paused on a different playlist. Paused on this same playlist gives
                // false, so a paused track is not restarted by reopening the screen.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A requested track takes priority over the plain auto-start; both flags are
                // consumed whether or not playback started.
                if (0 <= autoPlayTrack) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The playlist is handed to the manager through its static loaded-playlist slot, then the
     * manager service is asked to write it to Radio77691_playlist.json, the same file loadPlaylist
     * and expandPlaylist use; the PLAYLIST_SAVED broadcast that follows gets no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.action.SAVE", null, this,
                Radio77691_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77691_playlist.json");
        Radio77691_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);

    }

    /**
     * Set while the cache service is bound; when null, the download and delete actions send
     * intents to the service instead of calling it.
     */
    private AudioCacheService audioCacheService;

    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the sponsored content is loaded into the contentAdLayout
        // container, as onCreate also does.
        super.onDelayedAdLoad();
        // Load sponsored content
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

    }

    /**
     * On connection the cache service is pointed at the audio_cache.dat file and then asked to
     * load Radio77691_cache.dat if it exists.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio77691_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The dialog reference is dropped along with the binding.
            pendingDialog = null;
        }
    };

    /**
     * Each tick sets the time view to the current blinkVisible value and then flips it, so the
     * view alternates between VISIBLE and INVISIBLE; ticks do nothing while the view has not been
     * looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Starts only once the time view exists, and shows the view at once so the blinking starts
     * from a visible label.
     */
    private void startBlinker() {
        if (null != blinker && null != timeCurrentView) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the ticks; the time view keeps whatever visibility the last tick left.
     */
    private void stopBlinker() {
        if (null != blinker) blinker.stop();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it plays this playlist, so a service playing another
        // list still shows the play button here.
        playing = playing && isPlayingThisPlaylist();
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. With a track it refreshes the title
     * (only when the cached title view was cleared), shows the position or "0:00" when the
     * position is -1, and starts the once-a-second progress updates while playing; it always
     * finishes by syncing the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (-1 != position) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && null != timeCurrentView) {
                    // Removing before posting keeps repeated calls from stacking several updaters
                    // on the same view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the service position once a second and reposts itself only while the service is
     * playing, so it stops on its own when playback stops. It runs on the seek bar when one was
     * found and on the time view otherwise, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A service that is gone ends the updates, since nothing reposts.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With the refresh item present the action view is expanded now; otherwise refreshAnimating
     * records the request so onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start once the refresh action is available
            pending = true;
        }
        // True means still waiting for the menu item, false means already expanded.
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        // The refresh item may be absent; the pending flag is cleared either way so a later menu
        // creation does not restart the animation.
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Uses Playlist.matches rather than reference equality, so the service's own copy of this
     * playlist also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService
                && null != playlist
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load Radio77691_playlist.json, passing a maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or
     * PLAYLIST_NOT_LOADED, which makes it call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.action.LOAD",
                null, this, Radio77691_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio77691_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Places a playlist built from the expander settings (folder, automatic source, shuffle from
     * getPlaylistMode, repeat OFF, activity class name as id) in the manager's static slot, then
     * asks the manager service to fill it from the four track resource arrays and save it
     * afterwards. The PLAYLIST_EXPANDED broadcast delivers the result and stops the refresh
     * animation that this call starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77691_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77691/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat OFF here is temporary; PlaylistManagerReceiver applies the saved repeat mode when
        // the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The static slot must be filled before startService, because the service picks the
        // playlist up from it.
        Radio77691_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77691_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77691_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77691_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77691_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77691_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist
        // the new one is simply handed over.
        if (null != audioService && null != newPlaylist) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (null != audioServicePlaylist) {
                Playlist.prepare();
                // If the service's list equals the activity's current one the index search is
                // skipped. Otherwise the service must be on a playlist that matches the new one;
                // one playing some other list is left alone, since this returns before
                // setPlaylist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or that slot no longer
                    // holds the item being played; then the new list is searched by item and then
                    // by uri. Example: slot 3 holds X but the service plays Y, and Y sits at 5 in
                    // the new list, so 5 becomes current.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, so rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after reconciling and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, stores its name under
     * "REPEAT_MODE" for getRepeatMode, and shows the message when one is given; the menu items
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) audioService.setRepeatMode(repeatMode);
        if (null != playlist) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored by name, which is the form getRepeatMode parses back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && 0 != message.length()) {
            showToast(message);
        }
    }

    private void refreshList() {
        if (null == recyclerView) return;
        // The adapter is created on the first call with the audio_list_row_radio77691 row layout;
        // later calls only swap the playlist into it.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77691));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }
        // Scroll is restored after the adapter has the new rows.
        restoreScrollPosition();

        // The same auto-play rules as onServiceConnected; whichever of the two first runs with
        // both a playlist and a service does the work and consumes the flags.
        if (null != playlist && null != audioService) {
            // A requested track index takes priority over the plain auto-start from track 0.
            if (0 <= autoPlayTrack) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                // Playback starts if the service is stopped, or if it is paused on another
                // playlist. A service paused on this same list is left paused.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when playback did not start, so a later refresh does not jump to
                // it.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared in both branches, including after a requested track, so a later refresh
            // never triggers the track-0 auto-start.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file rather than this activity's getPreferences file; the shuffle and
     * repeat modes live here, the scroll position lives in the other one.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on the activity's playlist and on the service's playlist object, which
        // may be a different playlist, and then saved by name under "PLAYLIST_MODE".
        if (null != playlist) playlist.shuffleMode = shuffleMode;
        Playlist audioServicePlaylist = null;
        if (null != audioService) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (null != audioServicePlaylist) audioServicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != message && 0 != message.length()) {
            showToast(message);
        }
    }

    // Shoutcast metadata

    private boolean isNewTrackInfo(String newMetadata) {
        // Any non-null value that differs from lastBadHtml counts as new; with lastBadHtml null,
        // every non-null uri is new.
        return null != newMetadata && !newMetadata.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is resolved through getCachedPath
     * and checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return null != audioCacheService
                && null != filePath
                && 0 < filePath.length()
                && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.unknown() is compared by reference, so only that exact object takes the
        // fallback branch.
        if (null != info && info != StreamInfo.unknown()) {
            String NEWLINE = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + NEWLINE + NEWLINE + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            String online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Each figure goes on its own line using the platform line separator, after the status
            // line.
            String listeners = NEWLINE
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + NEWLINE
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + NEWLINE
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + NEWLINE
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
            shoutcast = online + listeners;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so their dialog sections stay hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Ends a finished lookup: as showTrackInfo does first. */
    void cancelTrackInfoLoad() {
        // Unlike showTrackInfo, nothing is posted and no dialog changes.
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as the lookup results set them. */
    void refreshTrackInfoViews() {
        // Only the scroll offset is reset; the views themselves are filled by
        // prepareTrackInfoDialog.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once on the calling thread, then on the UI thread removes the
     * waiting dialog, fills the fields with setStreamTrackInfo, resets the scroll and shows the
     * track info dialog. onPrepareDialog calls it with StreamInfo.unknown() when the stream uri is
     * not new.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 drops the managed progress dialog so the next lookup
                    // creates a fresh one.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Binds the audio service with the START action and the music stream, binds the cache service,
     * registers the three local receivers and refreshes the UI. Each step is guarded, so a second
     * onStart before onStop neither binds nor registers twice. The final UI update does nothing
     * until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The intent names AudioService explicitly, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The bindService result is kept, so a failed bind is retried on the next onStart.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77691.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                // Registered with the LocalBroadcastManager, so only broadcasts sent inside this
                // app's process reach it.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }
        if (null == setRingtoneReceiver) {
            // Success and error results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            // Load, not-loaded, saved, expanded and error results from this activity's playlist
            // manager.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Applies state the service already had, once it is connected.
        updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        // Plain default resume handling.
        super.onResume();
    }


    @Override
    public void onPause() {
        // Saves the scroll position so it survives leaving the screen.
        super.onPause();
        saveListState();
        // Cleared here and set true again only when a configuration change retains an instance.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning a retained instance marks a configuration change in progress.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed when coming back from the stopped state.
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            // The manager's last recorded status decides the path: an EXPANDED list is rebuilt
            // from resources, a SAVED one is reloaded from the file, and any other status does
            // nothing here.
            PlaylistStatus playlistStatus = Radio77691_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 ms times 60 times 60 times 24 is 86,400,000 ms, one day.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;                                  // 1 day
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onStop() {
        // Cleans up everything onStart set up, after the superclass.
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, since that work ends
        // with its own copy.
        if (playlistExpandable && !Radio77691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also makes the task's loop stop at its next isCancelled check.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind request is outstanding, so the pending connection is
        // released too; clearing both flags lets onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // audioCacheService is nulled so the download and delete actions fall back to intents
        // until the next bind.
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Pending progress updates are removed from both views they may be posted on.
        if (null != timeCurrentView) timeCurrentView.removeCallbacks(progressUpdater);
        if (null != seekBar) seekBar.removeCallbacks(progressUpdater);
        // Cached views are dropped so they are looked up again; clearing the title view also makes
        // the next updateNowPlayingUi copy the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears the pending flag.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the superclass this is a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The superclass shows a toolbar for this activity.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The superclass does not apply its custom window color here.
        return false;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, reads the launch extras and then chooses where the
        // playlist comes from; it ends with ads, rotation and theme colors.
        super.onCreate(savedInstanceState);

        // Must be assigned here because onStart, which runs after onCreate, registers the
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio77691_activity_title);


        // UI Initialization (media UI)

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from the radio_controls layout inflated into the music_controls stub;
        // ViewStub.NO_ID keeps the inflated root's own id.
        if (null != controlStub) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View root = controlStub.inflate();
            if (null == root) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Buttons missing from the layout simply get no listener.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // Assumed present in audio_main; later code calls its methods without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager, kept in layoutManager for the scroll save and restore.
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (-1 == appNameResId) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // This local shadows the field. It is true if the dialog was showing or a lookup was
        // pending, and it feeds the max-age choice below, while the field keeps only the saved
        // dialog flag.
        boolean showingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            // A pending lookup item restored here makes the waiting dialog start its lookup again
            // when it is shown.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (null != pendingTrackItem) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            // Defaults to 0 when the dialog was not showing, since onSaveInstanceState writes the
            // key only then.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Reapplies the saved title right away, before the service reconnects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_AVAILABLE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        boolean auto = false;
        boolean fromNotification = false;
        if (null != intent) {
            // Only a fresh creation reads "AutoPlayTrack"; a recreated activity with saved state
            // gets -1, so the extra acts once.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start is limited to a fresh launch that was not opened from a notification.
        auto = null == savedInstanceState && !fromNotification;
        autoPlayOnStart = auto;

        // When the manager is idle, the list is either requested from it or built here; when it is
        // already loading or expanding, the result will come by broadcast.
        if (!Radio77691_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77691_track_types,
                    R.array.Radio77691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of one day (86,400,000 ms) is used only when neither the saved
                // dialog flag nor the local flag is set; with track info showing or pending, 0 is
                // passed instead.
                long maxAgeMilliseconds = !this.showingTrackInfo && !showingTrackInfo ? 1000 * 60 * 60 * 24 : 0; // 1 day
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77691/radio_playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio77691_track_files, R.array.Radio77691_track_titles,
                        R.array.Radio77691_track_descriptions, R.array.Radio77691_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandability and refresh flags are computed here; after
            // recreation they came from the saved state.
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77691_track_types, R.array.Radio77691_track_files);
            }
            // An expansion still running restarts the refresh animation, which waits for the menu
            // if needed.
            if (Radio77691_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream, the stream every play request here uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // The rotation is recorded when a default display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onClick(View view) {
        if (null == view) return;
        int id = view.getId();
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 without a playlist; it does nothing without a bound service.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                        null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77691");
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the local current index moves and the rows are redrawn, and without a playlist an
            // error toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, starting from the mode getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. The cycle is OFF to ONE_TRACK to
            // ALL_TRACKS to OFF; for example ONE_TRACK becomes ALL_TRACKS with the repeating-all
            // toast.
            Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not a row position from this activity's menus, so it is left to the
        // superclass.
        if (-1 == itemId) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is recorded and the waiting dialog is shown; onPrepareDialog for
        // dialog 3 then starts the actual lookup.
        if (6 == groupId) {
            // Track info
            if (null != playlist) {
                AudioItem selected = playlist.getItem(itemId);
                if (null != selected) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound. The enabled flag is checked again here; write-settings access
        // is obtained first when missing, then the storage permission, and setRingtone follows
        // from whichever step completes last.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the row's now-playing text as plain text through the system chooser flow,
                // with the app-name sentence as fallback when that text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (null != selected) {
                            String text = buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download, then play
                if (null != playlist) {
                    // Download then play: only for downloadable items that are not live streams.
                    AudioItem selected = playlist.getItem(itemId);
                    if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, since two PendingIntents
                        // whose intents differ only in extras and that share a request code are
                        // treated as one and would overwrite each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77691_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads
                        // Radio77691_playlist.json, along with the playlist id and manager prefix.
                        Intent loadIntent = Radio77691_PlaylistManager.createLoadIntent(this, "Radio77691_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Wraps the play request so the cache service can fire it when the
                        // download completes.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != service) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same autoplay PendingIntent to the service.
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77691");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (null != playlist) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download only: the AUTOPLAY extra is false, and a bound service uses
                        // downloadDefault instead.
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (null != playlist && null != audioCacheService) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (null != selected) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the row, just as a row click does.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77691");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the service's
                // playlist and that playlist matches this one.
                if (null != audioService && null != playlist
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (null != audioService && null != playlist
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the row's stored progress to 0, stopping playback first when it is the
                // track being played; without a cache service and not the current track, nothing
                // changes and nothing is redrawn.
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (null != playlist) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (null != selected) {
                        // Without a bound cache service the deletion is requested by intent
                        // instead.
                        if (null == audioCacheService) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every group handled above reports true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Plain default menu preparation.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then rebuilds the list from resources through the
            // playlist manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77691");
                handled = true;
                break;
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends a remote item's uri; example "Song" with a remote uri u gives
                // listening_to of "Song" followed by a space and u.
                if (null != audioService && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is used, formatted by
                    // buildNowPlayingText.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to a listening-to sentence naming the app.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report false after changing the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle and repeat items that set handled to false, reach the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private void applyThemeColor(int toolbarColor) {
        // -1 means derive the color from the toolbar theme's text color; if that theme does not
        // resolve, playColor keeps its previous value. Any other value is used directly. The
        // parameter and the later locals shadow the fields of the same names, so the toolbarColor
        // field is not changed here.
        if (-1 == toolbarColor) {

            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != toolbarThemeId) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                playColor = toolbarColor;
            }
        } else {
            playColor = toolbarColor;
        }
        accentColor = playColor;

        // The accent comes from the toolbar theme, with playColor passed along as its fallback
        // argument.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (0 != toolbarThemeId) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), playColor);
        }

        // SRC_IN tinting replaces each icon's colors with playColor while keeping the icon's shape
        // from its alpha.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView) {
            trackTitleView.setTextColor(playColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrentView) {
            timeCurrentView.setTextColor(playColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (null != stopView) {
            stopView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int accentColor) {
        // An rgb of -1 means no swatch; then the background is left as it is.
        if (-1 != rgb) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent color, not rgb, becomes the tint, and -1 there sends applyThemeColor back to
        // the toolbar theme.
        applyThemeColor(accentColor);
    }

    /**
     * Keys shared by onSaveInstanceState and onCreate; renaming one makes a value saved under the
     * old name unreadable on restore.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
    static final String TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String START_PROGRESS_WHEN_ACTION_AVAILABLE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves first, then the track info, refresh and title state is added for
        // onCreate to read back.
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending, so onCreate's read returns null otherwise.
        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is written only while the dialog shows with an inflated view; without
        // the key onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags and expandability are saved so a recreated activity can skip
        // recomputing them while the manager is busy.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_AVAILABLE, refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog: a fresh view is inflated each time it is built, and both OK and
            // cancelling clear showingTrackInfo.
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(Radio77691.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio77691.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            break;
            // Waiting dialog: indeterminate progress shown while a lookup runs.
            case 3: {
                // Waiting for track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog; with no task running,
                // the dialog is just dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * dialog 2.
     */
    void prepareTrackInfoDialog() {
                // Works only while the dialog is meant to show and its view exists. The title
                // falls back to the track_has_no_title string; each other section shows its
                // heading, divider and text together when its value is non-empty and hides all
                // three otherwise.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != tv) {
                        tv.setText(null != trackInfoTitle && 0 < trackInfoTitle.length() ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {

                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text is laid out; it is restored only when there is a
                            // description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, after the superclass; dialog 2 is filled and
        // dialog 3 starts the lookup.
        super.onPrepareDialog(id, dialog);


        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                return;
            case 3:
                // The item is read from the field, so the lookup follows whichever row set
                // pendingTrackItem last, including one restored after recreation.
                final AudioItem trackItem = pendingTrackItem;
                if (null != trackItem) {
                    // Live streams fetch stream status only when the uri is new; otherwise the
                    // dialog opens at once with unknown info and only the title and description.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewTrackInfo(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener streamListener = new Radio77691StreamInfoListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.unknown());
                        }
                    } else {
                        // Other tracks read their tags: bundled assets from an
                        // AssetFileDescriptor, everything else by uri.
                        pendingTrackItem = trackItem;
                        // Runs when the tags arrive: it ends the lookup, removes the waiting
                        // dialog, fills the fields and shows dialog 2.
                        TrackInfoCallback trackListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = null != info ? info.title : null;
                                String album = null != info ? info.album : null;
                                String artist = null != info ? info.artist : null;
                                String year = null != info ? info.year : null;
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // A null or empty tag title falls back to the item title; example
                                // info null gives the item title with album, artist and year null,
                                // so those sections hide.
                                trackInfoTitle = null != title && 0 < title.length() ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                            pendingTask = assetTask;
                            try {
                                String songUri = trackItem.uri;
                                // The asset path is the playlist folder, or the default radio
                                // folder without a playlist, joined with the item uri by "/"; for
                                // example folder "F" and uri "a.mp3" give "F/a.mp3", and an empty
                                // folder leaves the uri alone.
                                String songFolder = null != playlist ? playlist.folder : "Radio77691/radio_playlist_35";
                                String audioFolder = null == songFolder || "".equals(songFolder) ? "" : (songFolder + "/");
                                String uri = audioFolder + songUri;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset still opens the dialog, posted to the UI thread,
                                // with only the title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                            pendingTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item: the removal is posted so it runs after this showDialog call
                    // completes rather than inside it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Found lazily only in the Stopped branch of AudioServiceReceiver and nulled in onStop; while
     * it is null, position updates go to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Reacts to audio service broadcasts, and only while the service plays this playlist, so
     * broadcasts about another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, including errors, is ignored when another playlist is playing.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, which throws for a missing or unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Preparing shows pause, starts blinking and resets time to 0:00; Stopped resets,
                // shows play, blinks and clears the title unless it shows no_track; Playing
                // refreshes everything and blinks; Paused shows play and stops blinking.
                switch (playbackState) {
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinker();
                        if (null != statusText) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is something other than no_track, matching the Stopped branch
                // above.
                String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

                if (null == trackTitle || 0 == trackTitle.length()) {
                    trackTitle = getString(R.string.no_track);
                } else if (null != audioService
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && null != statusText) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive has an empty body, so it takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's results into the activity's playlist and keeps the service and
     * list in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays one matching the old list, so it keeps following this list
                // after the swap.
                boolean samePlaylist = null != audioService
                        && (null == audioService.getPlaylist()
                            || audioService.getPlaylist().matches(playlist));
                // The saved repeat and shuffle preferences override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio77691_PlaylistManager.getLoadedPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // Pushes the new list to the service a second time when it was following the
                    // old one, since syncServicePlaylist returns early for a service whose list
                    // does not match.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlayingUi();
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }

                }
            } else if ("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except saving, which the manager already did after
                // expanding.
                boolean samePlaylist = null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio77691_PlaylistManager.getLoadedPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Stops the animation even if no playlist was delivered.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio77691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING gets handling: the animation stops. A status name that is
                // not a constant makes valueOf throw.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart, but both branches are empty, so neither result changes anything here.
     */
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
     * Same lifecycle as the other receivers: created and registered in onStart while null, removed
     * and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Represents an asynchronous task used to synchronize changes in the cache
     * to items on the UI.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; the task reads its fields
         * directly from the background thread.
         */
        Radio77691 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (null != currentPlaylist && null != activity.audioCacheService) {
                // True when NetworkState allows downloads; queued items are started only then.
                boolean isMobile = NetworkState.isDownloadAllowed();
                if (null != activity.audioService) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), so no row counts as the one playing.
                    AudioItem playListItem = isPlaylistPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;

                        final String itemUri = item.uri;

                        boolean playingItem = item.isSameAs(playListItem);
                        if (activity.audioCacheService.isTracked(itemUri)) {

                            CacheItem playlistCacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A record flagged complete whose file is gone loses the flag; one in
                            // DOWNLOADED state without the flag gains it if the file exists, or is
                            // reset to NONE so it can be downloaded again.
                            if (playlistCacheItem.cached) {
                                // File has complete download flag
                                // Make sure cached file exists
                                boolean fileExists = activity.isCachedFileAvailable(playlistCacheItem.fileName);
                                if (!fileExists) {
                                    // Delete download flag
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updated = true;
                                }
                            } else if (playlistCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // File claims to be downloaded, but does not have flag

                                // Make sure cached file exists
                                boolean fileExists = activity.isCachedFileAvailable(playlistCacheItem.fileName);
                                if (fileExists) {
                                    // Set download flag
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    // Reset state so auto-download will work
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheSate = playlistCacheItem.state;
                            // Queued items start downloading when downloads are allowed, unless
                            // they are not downloadable or are live streams. Otherwise an item
                            // marked PLAYING or STREAMING that is not the service's current item
                            // is set to STOPPED.
                            if (isMobile && cacheSate == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if ((cacheSate == CacheItem.CacheState.PLAYING
                                    || cacheSate == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !playingItem)) {
                                // Set state to stopped so progress blinker will behave correctly
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // Update the state of the item the audio service is playing
                        if (isPlaylistPlaying && playingItem) {
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; each such write marks the run as changed,
                            // so rows redraw on every pass during playback.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only download flags are repaired; continue skips
                    // records that are already consistent.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;

                        String itemUri = item.uri;
                        if (activity.audioCacheService.isTracked(itemUri)) {

                            CacheItem playlistCacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (playlistCacheItem.cached) {
                                // File has complete download flag
                                // Make sure cached file exists
                                boolean fileExists = activity.isCachedFileAvailable(playlistCacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                // Delete download flag
                                activity.audioCacheService.setItemFlag(itemUri, false);
                            } else {
                                if (playlistCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // File claims to be downloaded, but does not have flag

                                // Make sure cached file exists
                                boolean fileExists = activity.isCachedFileAvailable(playlistCacheItem.fileName);
                                if (fileExists) {
                                    // Set download flag
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    // Reset state so auto-download will work
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a flag or status was changed above.
                            updated = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && result && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
