/*
 * Shows one radio playlist as a list screen and drives a separately bound audio service and cache
 * service from it. At start the list is either built straight from four string-array resources or,
 * when those resources are expandable, loaded from a saved JSON file by a playlist manager
 * service; that service answers through local broadcasts to PlaylistManagerReceiver and falls back
 * to expanding the list anew. Playback commands go to the audio service as intents. Its state,
 * position and now-playing text come back through AudioServiceReceiver, which only acts while the
 * service holds a playlist matching this one. Row context menus set ringtones after a
 * write-settings and storage-permission handshake, share items, fetch track info into two managed
 * dialogs and manage cached downloads, while bindings and receivers live from onStart to onStop,
 * so most members must cope with a null service.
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
 * Receives clicks from the control bar and indicators, plus row clicks and row context-menu
 * creation from PlaylistAdapter.
 */
public class Radio188161 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Codes kept in permissionRequestCode while the user visits the write-settings screen. They
     * must keep the same values as the REQUEST_PERMISSION codes, because onActivityResult passes
     * the stored code straight to setRingtoneWithPermission, whose switch only knows those: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;

    /**
     * Request codes for the storage-permission request; onRequestPermissionsResult maps each back
     * to a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Sound request that is waiting on a dialog or a system answer, with -1 meaning none.
     * permissionRingtoneType holds the playlist row index passed in as contextIndex, not a
     * RingtoneManager type. Both are reset to -1 whenever a request ends or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 codes so
     * onActivityResult can tell its result from others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private PlayerType audioSourceMode = PlayerType.STREAM;

    private static boolean defaultEnabled = true;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks that bindService was
     * called, so onStop unbinds even if the connection never arrived and onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries; onCreateContextMenu adds an
     * entry only when its flag is true, and onContextItemSelected checks the flag again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the share action is forced to show in the toolbar; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blink timer applies to the elapsed-time view on its next tick; it flips on
     * each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views and managed dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * Last text given to setTrackTitle; it is saved in onSaveInstanceState and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * The list shown here. It may be replaced by the service's own copy when that copy matches, or
     * by a list the playlist manager has just loaded or expanded.
     */
    private Playlist playlist;

    /**
     * One reused Toast, so rapid toggles replace the text instead of queueing messages.
     */
    private Toast toast = null;

    // Used with StreamInfoTask to show live stream information
    String trackInfoTitle;
    /**
     * Contents of the track info dialog (id 2): showTrackInfo fills them, prepareTrackInfoDialog
     * renders them, and all are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a restored non-null
     * value tells onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Value reported by StreamInfoTask.onError for a missing or bad page. isNewHtml compares an
     * item's uri with it and skips the network fetch on a match. It is volatile so a write from
     * any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch, kept so cancelling dialog 3 or destroying the activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be showing; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2 in onCreateDialog; prepareTrackInfoDialog and onSaveInstanceState
     * look up its children.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Row to play once both a playlist and a service exist. It is set only from the AutoPlayTrack
     * extra on a fresh start and goes back to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Play the first row once ready. True on a fresh start not launched from a notification, and
     * cleared after one attempt.
     */
    private boolean autoPlayPending;

    private int lastRotation = -1;

    /**
     * True when the track resources describe a list the playlist manager must expand. It decides
     * whether the list is loaded from file, saved in onStop and refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean refreshNeeded;
    /**
     * Progress was asked for before the options menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressStartPending;
    private boolean retainingInstance;

    /**
     * References handed out by the service binders, null until connected. audioService is not
     * cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Local-broadcast receivers, registered in onStart and unregistered and nulled in onStop, so a
     * null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession pendingAd;

    private LocalBroadcastManager broadcastManager;

    /**
     * Controls found lazily by the setters; onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refresh item of the last built options menu, or null when the menu has none or is not built
     * yet; showRefreshProgress waits for it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cache reconciliation pass; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils, and it is passed to
     * AppUtils.getAppName when building a fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Colors for the control bar icons and texts; applyThemeColors replaces these starting values.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * cacheBindRequested holds what bindService returned, so onStop only unbinds a binding that
     * was accepted; cacheBound tracks the live connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * One helper shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        // A swatch of -1 means none, so the controls keep their background and only the icon and
        // text colors are updated.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A statusBarColor of -1 makes applyThemeColors fall back to the toolbar theme's text
        // color.
        applyThemeColors(statusBarColor);
    }

    /**
     * Picks the foreground color for the control bar and tints the play, pause and stop icons and
     * the title and time texts with it. With -1 it uses the text color of the toolbar theme when
     * that attribute resolves, and otherwise the given color. secondaryColor starts as that color
     * and becomes the theme's accent when the attribute resolves. Each view is optional, and
     * missing ones are skipped.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            primaryColor = statusBarColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarThemeAttr), primaryColor);
        }

        // SRC_IN keeps each icon's shape but paints all its pixels in the chosen color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band", no album, year "1999" gives
     * "Song (Band, 1999)". For a shareable item a space and the uri follow. With no title the uri
     * alone is used, and a null item gives an empty name. A non-empty name is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // It's a file and it has a title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with a comma and space in the order artist, album, year; album
                // "Live" alone gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Title (Artist, Album, Year)
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                // Only remote items get the uri appended; title "Song" with uri U gives "Song U".
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // listening_to is a format string, and the built text is its single argument.
        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * Before API 23 there is no separate grant for changing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE, a device with no
     * phone radio. That hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        // No telephony service returns telephony manager set to null
        return true;
    }

    /**
     * Asks the user to grant system-settings write access before a sound can be set. The request
     * code and row index are stored first, so onActivityResult can continue with
     * setRingtoneWithPermission when the settings screen returns; declining or cancelling the
     * dialog forgets them.
     */
    private void requestWriteSettings(int requestCode, int contextIndex) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = contextIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings page for this one app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
	                        permissionRequestCode = -1;
    	                    permissionRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
    	            permissionRingtoneType = -1;
                }
            });
    }

    /**
     * Second step of setting a sound: makes sure storage write permission is held, then calls
     * setRingtone with the RingtoneManager type matching permissionType. Without the permission it
     * shows a rationale dialog when the platform asks for one, or requests it at once, using
     * permissionType as the request code; onRequestPermissionsResult finishes with the stored row
     * index. With the permission held the work happens now and the stored request is cleared.
     */
    private void setRingtoneWithPermission(int permissionType, int contextIndex) {
	    permissionRequestCode = permissionType;
	    permissionRingtoneType = contextIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still equals permissionType here,
                                    // since it was set just before the dialog was shown.
                                    ActivityCompat.requestPermissions(Radio188161.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
	                                permissionRequestCode = -1;
    	                            permissionRingtoneType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
    	                    permissionRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } else {
            switch (permissionType) {
	            case REQUEST_PERMISSION_RINGTONE:
	            	setRingtone(contextIndex, RingtoneManager.TYPE_RINGTONE);
	                break;
	            case REQUEST_PERMISSION_NOTIFICATION:
	            	setRingtone(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            case REQUEST_PERMISSION_ALARM:
	            	setRingtone(contextIndex, RingtoneManager.TYPE_ALARM);
	                break;
	            default:
	                break;
	        }
	        permissionRequestCode = -1;
	        permissionRingtoneType = -1;
	    }
	}

    /**
     * Preferences under a fixed file name that hold PLAYLIST_MODE and REPEAT_MODE, so the choices
     * are read back by getPlaylistMode and getRepeatMode on later launches.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored PLAYLIST_MODE, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playerMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playerMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerMode = audioService.getShuffleMode();
            } else {
                playerMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playerMode;
    }

    /**
     * Stored REPEAT_MODE, or OFF when none is stored; a stored name must be a RepeatMode constant
     * or valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track arrays and save it to
     * Radio188161_playlist.json. An empty playlist carrying folder, shuffle mode and this class
     * name as id is set as the manager's current list first. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio188161_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio188161/radio_playlist_95";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        // OFF is not final: the EXPANDED handler applies the stored repeat mode.
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio188161_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio188161_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio188161_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio188161_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio188161_track_types);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188161_playlist.json");

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * list afterwards, then restores the saved scroll row. It is one of the two places where
     * pending auto-play is carried out, onServiceConnected being the other; whichever runs with
     * both a playlist and a bound service does it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio188161));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        restoreScrollPosition();

        // Auto-play fires only once both a playlist and a bound service exist. The precedence is
        // isStopped() || (isPaused() && !samePlaylist), so a paused service that is already on
        // this list is not restarted.
        if (playlist != null && audioService != null) {
            // An explicit row wins over the first-row fallback: AutoPlayTrack 3 with a stopped
            // service plays row 3 and clears both flags.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending, so the service is left alone.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The row comes from savePositionState; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Remembers the first fully visible row, plus playback state and current index when a playlist
     * exists, in this activity's private preferences. findFirstCompletelyVisibleItemPosition gives
     * -1 when no row is fully visible or the list is empty, so 0 is stored instead.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Last known position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before pausing goes
                    // on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, which can run after onCreate starts
     * a load; the request is then remembered and replayed when the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start progress for a
     * finished job.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Brings the control bar in line with the service, but only while the service holds this
     * playlist. The title is fetched only when no title view is cached, which playTrack and onStop
     * force by nulling it. A position of -1 means none and shows 0:00. While playing,
     * progressUpdater is posted for one second later and keeps itself going.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                // Connecting to a paused service stops the time from blinking.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }

            // If the service already has a matching playlist, use the service's copy;
            // otherwise hand our playlist to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none, so ours is handed over. A non-empty list
                // that does not match is left in place, and isPlaylistPlaying then stays false.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's copy means both sides refer to one object, with
                        // one current index and state.
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Same auto-play rule as refreshList; when the service connects after the list is
                // ready, the pending request is carried out here.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value; only the flag changes.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service and points it at this screen's cache file. cacheBound follows the
     * live link and is cleared on disconnect together with pendingAd.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Radio188161_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAd = null;
        }
    };

    /**
     * Asks the playlist manager to read Radio188161_playlist.json if it is not older than
     * maxAgeMillis. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list instead. onCreate passes one day, or 0 while track
     * info is on screen.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.action.LOAD", null,
            this, Radio188161_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188161_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands this playlist to the manager as its current list before asking it to write the file,
     * so the list is in place when the save request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.action.SAVE", null, this,
            Radio188161_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188161_playlist.json");

        Radio188161_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded list to the audio service while keeping what it plays. If
     * the service's list differs from the playlist field yet does not match newPlaylist, the
     * service is on another list and is left alone. Otherwise the service's current track is
     * located in the new list and its playback state is copied over. With no service list the new
     * one is simply handed over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers here assign the playlist field to newPlaylist first, so this compares
                // the service list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Sync up the current track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service list's current index still names its current item, that index
                    // is reused as is; otherwise the item is searched in the new list, first as an
                    // item and then by uri, giving -1 when nothing is found or nothing is current.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Shows pause in place of play while showPause is true, but only for this playlist; every
     * other case shows play. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayButtons(boolean showPause) {
        showPause &= isPlaylistPlaying();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener that switches on which; cancelling the dialog goes to
     * onCancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which may be another
     * object, then stores it as PLAYLIST_MODE so getPlaylistMode prefers it later. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local list gets the
     * field, and REPEAT_MODE is stored for lists loaded or expanded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The Toast is made once with empty text and its text replaced on each call.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whatever the playback state; most
     * control updates and broadcasts are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and the audio service's state, then redraws the list if anything changed. It
     * checks for cancellation between items, and onStop cancels it. activity must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio188161 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanges = false;
            // Without a playlist and a cache service nothing is checked and the result stays
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Service is already bound
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Only an item from the service's own list can be the current one.
                    AudioItem currentItem = samePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            // Untracked uris are skipped; tracked ones get their pinned flag
                            // checked against disk.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file name is empty or whose file is gone
                                // loses its pin.
                                if (cacheItem.cached) {
                                    // If the pinned file is gone, flip it over to not pinned
                                    boolean hasItem =
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName))
                                        .exists());
                                    if (!hasItem) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // A finished download that is not pinned is pinned when its
                                    // file exists and reset to NONE otherwise; either way the row
                                    // changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasItem =
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.fileName))
                                            .exists());
                                        if (hasItem) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Queued downloads start only while online, and only for
                                // downloadable items that are not live streams.
                                if (isConnected && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!samePlaylist || !match) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item's row mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // row as it is.
                            if (samePlaylist && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is not currently running
                    int count = activity.playlist.size();
                    // Without the audio service only the disk checks run, since no row can be
                    // current.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // If the pinned file is gone, flip it over to not pinned
                                    boolean hasItem =
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName))
                                        .exists());
                                    if (!hasItem) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasItem =
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.fileName))
                                            .exists());
                                        if (hasItem) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time from the service's position once a second, rescheduling
     * only while the service plays, so a pause or stop ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Flashes the elapsed-time view by flipping it between visible and invisible on each Blinker
     * tick; state broadcasts start it and a pause stops it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Readable name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Looks the view up on first use; without the view the call does nothing.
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
     * Records the text in statusText even when no title view exists, so it is saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, index names an item, the
     * item is not a live stream, and that a ringtone is not being set on a device without
     * telephony; each failure shows a long toast. On success SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
        	Playlist playlist = null;
        	AudioItem audioItem = null;
        	if (this.playlist != null) {
        		playlist = this.playlist;
        		if (playlist.isValidIndex(index)) {
        			audioItem = playlist.getItem(index);
        		}
        		if (audioItem != null) {
	                if (audioItem.type.isLiveStream()) {
	                    Toast.makeText(this,
	                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
	                        Toast.LENGTH_LONG).show();
	                } else {
	                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
	                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG).show();
	                    } else {
		                    Intent intent = new Intent(this, SetRingtoneService.class);
		                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
		                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
		
		                    // Kick off the service to update the ringtone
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the platform's storage state with MEDIA_MOUNTED, so read-only or absent storage
     * fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays a row through the service. The index is set on this list first and the item is read
     * through the adapter, so a row the adapter cannot supply does nothing, and nothing happens
     * without a service reference. The list is handed over before the play intent so the service
     * plays this list's row, and nulling trackTitleView lets updateNowPlaying fetch the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // With the connection gone it rebinds with the play intent, and
                    // onServiceConnected then refreshes the controls.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Nothing is added for an invalid index, and a null item
     * still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index,
                    0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index,
                    0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index,
                    0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index,
                    0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index,
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; others play the row and log a Play event.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188161");
    }

    /**
     * Runs the chosen row action: the group id picks the action and the item id is the row index.
     * Every listed group returns true even when its checks stop it from acting, while other groups
     * and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info: remembers the item and shows the progress dialog, whose
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound entries need system-settings write access first; without it the request
                // goes through the settings screen and resumes in onActivityResult.
                case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
	                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, index);
						} else {
	                        requestWriteSettings(REQUEST_WRITE_SETTINGS_RINGTONE, index);
	                    }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
						if (canWriteSettings()) {
	                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
						} else {
	                        requestWriteSettings(REQUEST_WRITE_SETTINGS_NOTIFICATION, index);
	                    }
                    }
                    break;
                case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
	                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, index);
						} else {
	                        requestWriteSettings(REQUEST_WRITE_SETTINGS_ALARM, index);
	                    }
                    }
                    break;
                // Shares the row's description, or a line naming the app when the description is
                // empty.
                case 4:
                    if (!shareAllowed) {
                    	break;
                    }
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
	                        String shareMessage = describeItem(audioItem);
		                    if (shareMessage.length() == 0) {
			                    shareMessage = getString(R.string.listening_to,
	            		            AppUtils.getAppName(this, accentColor));
	                    	}
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	                    } else {
	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                    		Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if (intent != null) {
    	                startActivity(intent);
    	            }
                    break;
                // Download then play: the play request is wrapped in a PendingIntent that the
                // cache service receives along with the download request, with autoplay asked for.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes keep each PendingIntent distinct, since the
                            // platform treats PendingIntents with equal intents and equal request
                            // codes as the same one, whatever their extras.
                            final int downloadRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio188161_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that starts the
                            // manager's load of the saved playlist file.
                            Intent playlistLoadIntent = Radio188161_PlaylistManager.buildLoadIntent(
                                this, "Radio188161_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(
                                this, downloadRequestCode, playIntent, 0);

                            if (callbackIntent != null) {
                                if (cacheService == null) {
                                    // Cache service isn't bound; ask it to download and autoplay
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
                                        callbackIntent);

                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(
                                        audioItem.uri, false, true, callbackIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio188161");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, through a DOWNLOAD intent when the cache service is not bound, or
                // the service's default download when it is.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        	if (cacheService == null) {
                            	intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
	                                getApplicationContext(), AudioCacheService.class);
    	                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);

								// Don't start playing as soon as it loads
							    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
            	                startService(intent);
                            } else {
                                // Queue download
                                cacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancel queued download
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the row and log a Play event.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188161");
                    break;
                // Pause here, and stop in group 17, act only when the row is the current one in
                // the service's matching list.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset progress: the row's stored progress goes to 0, and if the service is
                // playing that row it is stopped first. The list redraws only when something
                // changed, which needs a cache service or the row being current.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            // The service is playing this item, so stop it before the reset
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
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
                // Deletes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
							if (cacheService == null) {
                            	intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                	getApplicationContext(), AudioCacheService.class);
	                        	intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
	                        	startService(intent);
                        	} else {
	                        	cacheService.deleteCachedFile(audioItem.uri);
	                        }
	                    }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up controls and list, restores track-info and menu state, decides auto-play, and either
     * starts an async playlist load or builds the list at once. The options menu and the service
     * bindings come later, in onCreateOptionsMenu and onStart, which is why progress and auto-play
     * requests are kept as flags here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188161_activity_title);

        // Stub that replaces itself at inflation
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in radio_controls instead of giving the inflated view a
            // new one.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // item updates avoid a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; -1 means unset.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoVisible = false;

        // Reads back what onSaveInstanceState wrote, so the keys must match, LastBad7Html
        // included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch item also makes the load below use a maximum age of 0.
            if (trackInfoItem != null) {
                trackInfoVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play from the launch intent happens only on a fresh start, so recreation after
            // a configuration change does not trigger it again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the playback notification never auto-plays the first row.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, this screen only restores flags and shows progress
        // for a running expansion; otherwise it starts its own load or builds the list.
        if (!Radio188161_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio188161_track_types, R.array.Radio188161_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Kick off an async load
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || trackInfoVisible) {
                    // Show the cached version, don't flush it
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio188161/radio_playlist_95";
                pe = pe.addTracks(this,
                    R.array.Radio188161_track_files,
                    R.array.Radio188161_track_titles,
                    R.array.Radio188161_track_descriptions,
                    R.array.Radio188161_track_types);

                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                playlist = pe.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state both flags are recomputed from the resources; with it they
                // come from the bundle.
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio188161_track_types, R.array.Radio188161_track_files);
            }
            if (Radio188161_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still stored,
     * it continues to the storage-permission step; otherwise the request is forgotten. The stored
     * write-settings code goes in as the permission code, which works because both code sets use 1
     * to 3 for the same types.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage-permission request with the stored row index; a denied or empty result
     * does nothing. The stored request is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Builds the toolbar menu. The refresh item is kept only when refreshNeeded is set, and a
     * progress request made before the menu existed is replayed now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; ids left with handled false, the shuffle entries among them, also
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll row, then forces a fresh expansion of the list.
            case R.id.refresh:
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188161");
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

            // Shares what is playing: the service's now-playing text when it has a track, with the
            // uri added for a remote item; otherwise the description of this list's current row;
            // otherwise a line naming the app. The service's track is used even when it belongs to
            // another list.
            case R.id.share:
                {
                    String shareMessage = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        // The placeholder no_track text leaves the message empty.
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            shareMessage = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }
                            shareMessage = shareMessage + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and plays its current index, or 0 with no
                // list; without a service reference nothing happens.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188161");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it holds this list; otherwise they
                // only move this list's cursor and redraw the rows.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
                // as OFF, so the first tap turns on single-track repeat.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in trackInfoView, 3 is the indeterminate
     * progress shown while info is fetched. A managed dialog is created once and prepared on every
     * showDialog, which is where the fetch starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                    return alertDialog;
                }
            case 3:
                // Cancelling stops the fetch and removes the dialog outright, so the next
                // showDialog(3) builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it.
     */
    void prepareTrackInfoDialog() {
                // Does nothing unless dialog 2 should be showing and its view exists. The title
                // always shows, with track_has_no_title when empty; artist, album, year, stream
                // status and description each show heading, rule and text only when non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headerTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (headerTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            headerTextView.setText(trackInfoTitle);
                        } else {
                            headerTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a post so it runs after the new text
                            // has been laid out.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Runs on every showDialog. For 2 it renders the fields. For 3 it starts the fetch for
     * trackInfoItem: live streams ask StreamInfoTask unless the uri matches lastBadHtml, assets
     * read the file descriptor of the file under the playlist folder, and other items go to
     * RemoteInfoTask. Stream results go to showTrackInfo; the other tasks report through
     * Radio188161TrackInfoCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only missing or bad pages are remembered, so the next
                                    // request for that uri skips the network and shows unknown
                                    // info.
                                    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoCallback remoteListener = new Radio188161TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Look for file, not just raw name
                                String uri = item.uri;
                                // The asset path is folder/uri: folder
                                // Radio188161/radio_playlist_95 and uri a.mp3 open
                                // Radio188161/radio_playlist_95/a.mp3. An empty folder leaves the
                                // uri as it is.
                                String folder = playlist != null ? playlist.folder : "Radio188161/radio_playlist_95";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException for a missing or compressed asset,
                                // which the catch below handles.
                                assetInfoTask.execute(getAssets().openFd(uri));

                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                // When the task cannot run, the dialog shows unknown info instead
                                // of leaving the progress dialog up.
                                if (handler != null) {
                                    // The task could not execute, so show unknown information
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, StreamInfo.unknown());
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
                            trackInfoTask = remoteInfoTask;

                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the audio service with a START intent asking for the music stream, binds the cache
     * service, and registers the three local receivers; the guards keep a repeated onStart from
     * doing any of it twice. It ends by syncing the controls with whatever service is already
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioSourceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // Keeping bindService's result means a refused binding is tried again on the next
            // onStart and is never unbound.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePositionState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * pass, unbinds both services, unregisters the receivers and drops cached views so they are
     * found again. Resetting the bind flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio188161_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * After a stop, an expandable list is refreshed by the manager's last status: a list it
     * expanded is expanded again, and a saved one is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio188161_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Stops the fetch and the blink timer and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info and menu state read back in onCreate. The dialog scroll is stored only
     * while the dialog is on screen; otherwise no scroll is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for a non-null uri other than the last failed one; a null uri counts as seen, so such
     * streams show unknown info.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ends a fetch and shows its results, posting the work to the handler so it runs on the main
     * thread whatever thread calls. Dialog 3 is removed, the fields are rebuilt and dialog 2 is
     * shown, whose preparation renders them. Known stream info adds the current song under the
     * item title and a block of status, listener counts and bitrate; unknown info leaves that
     * block empty. Artist, album and year are always cleared and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final StreamInfo streamInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // In case it was shown before, get rid of it
                    removeDialog(3);

                    // The comparison with StreamInfo.unknown() is by reference.
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            // Item title "Station A" and song "Blue" give "Station A", two line
                            // breaks, then "Blue".
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        }
                        // A non-zero status reads as online, zero as offline.
                        trackInfoShoutcast = (streamInfo.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newline + getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners);
                        trackInfoShoutcast += newline + getString(
                            R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfoShoutcast += newline + getString(
                            R.string.metadata_max_listeners, streamInfo.maxListeners);
                        trackInfoShoutcast += newline + getString(
                            R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Local file information
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // Get ready to (re)show information dialog in onPrepareDialog()
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
    void cancelTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors audio service broadcasts in the control bar; every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only reflect the service state when it is playing this playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");

                // The STATE extra must hold a PlaybackState constant name; valueOf throws on any
                // other name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a blinking time reset to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset seek bar slider to beginning of track
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time and shows play; the title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing refreshes title and time through updateNowPlaying, which also
                    // restarts the progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and stops the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped any other text is
                // blanked unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current list,
     * overwrite its repeat and shuffle modes with the stored ones, sync it into the service and
     * redraw; LOADED also saves it back. NOT_LOADED falls back to expanding, and an expansion
     * error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsActiveList = true;
                // The old list counts as the service's active one when the service is known and
                // holds either no list or a matching one, since && binds before ||. A bound
                // service with a null list gives true; an unbound one gives false.
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    sameAsActiveList = false;
                }
                // A loaded playlist always starts with the stored repeat mode and with the mode
                // from getPlaylistMode(), whatever the stored file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio188161_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (sameAsActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    // Update the audio UI according to the state in the new Playlist
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list loaded, the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsActiveList = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    sameAsActiveList = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Radio188161_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (sameAsActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Progress ends even when the manager supplied no list.
                hideRefreshProgress();
            } else if ("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
}
