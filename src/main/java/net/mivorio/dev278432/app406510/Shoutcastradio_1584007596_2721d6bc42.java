/*
 * An Android screen that shows a radio playlist built from resource arrays and drives playback
 * through a bound AudioService, with an AudioCacheService bound alongside for downloads and cache
 * state. Loading, expanding and saving the playlist are handed to a playlist manager service;
 * results come back as local broadcasts, and the new list is read from the manager's static
 * last-playlist slot. Play controls, a per-row context menu and the options menu start service
 * intents. Service broadcasts then update the title, time text, seek bar and play/pause buttons.
 * Activity state such as track info, status text and refresh flags is saved to and restored from
 * the instance Bundle.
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
 * The activity is the click listener for the play, pause and stop buttons. It is also the row
 * click and context menu listener handed to PlaylistAdapter in refreshList, so every user action
 * on this screen ends up in one of its own methods.
 */
public class Shoutcastradio_1584007596_2721d6bc42 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getAppNameResId, and the share
     * paths pass it to AppUtils.getAppName for the fallback "listening to" text.
     */
    int accentColorId = -1;

    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once
     * refreshList or the service connection has decided whether to start track 0, so the first
     * track is started at most once per launch.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when bindService has been called but onServiceConnected has not run yet, so onStart does
     * not bind twice. onStop unbinds when this or audioBound is set.
     */
    private boolean bindRequested = false;

    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra, read only when there
     * is no saved state. -1 means none. refreshList or onServiceConnected, whichever first has
     * both a playlist and a service, uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown in the RecyclerView. On service connection it can be replaced by the
     * service's own matching Playlist object, so both sides then work on the same instance.
     * Manager broadcasts replace it as well.
     */
    private Playlist playlist;

    /**
     * Null until onServiceConnected and again after onDestroy. Every use of the service checks it
     * first, except where isPlayingThisPlaylist has already proved it non-null.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Null while the cache service is not bound; download, delete and cancel actions then fall
     * back to startService intents, or do nothing in the cancel case.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSession cacheInfo;

    /**
     * Cancelled and dropped in onStop so a pass started while visible does not post results after
     * the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ids for the legacy showDialog mechanism. Dialog 3 is the indeterminate "getting track info"
     * progress dialog, whose preparation starts the fetch task. Dialog 2 shows the result that
     * prepareTrackInfo stores in the trackInfo fields.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. startNowPlayingScreenUpdates fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied after layout.
     * prepareTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a Parcelable, and onCreate treats its presence as restoring track info, which forces a
     * playlist load with max age 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml. A live stream whose URI equals it skips the network info task
     * and gets unknown stream info instead. It is volatile, and it is carried across recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resource arrays describe a playlist that the manager service must expand.
     * When false, the list is built directly from the arrays in onCreate, and the refresh action,
     * restart reload and save-on-stop are all skipped.
     */
    private boolean playlistExpandable;

    /**
     * -1 means nothing pending. The type is 1, 2 or 3 (ringtone, notification, alarm), matching
     * both the context menu group and the permission request code, and the request is the track
     * index. Every dialog outcome and permission result resets both values to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;

    // Play panel controls...
    private int toolbarColor;
    /**
     * Foreground colour for the play panel icons and text. applyThemeColor replaces it with the
     * toolbar theme's text colour, or with a swatch colour when one is supplied.
     */
    private int themeColorValue = 0xDFFFFFFF;
    private int toolbarColorOverride = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Last text shown as the track title, kept so it survives recreation and so the stop and
     * now-playing handlers can tell whether it currently shows the "no track" string.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The refresh item stays null when the menu has not been built or when refreshNeeded is false.
     * refreshPending records a request to show the progress action before the item existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;

    private boolean audioBound = false;

    /**
     * As initialised here and never changed in this class, only sharing is offered among these
     * four context actions. The ringtone, notification and alarm entries stay out of the menu, and
     * the handlers for them return early.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Toggled on each blinker tick to flash the time text while playback is paused.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584007596_2721d6bc42_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and appends a suffix, so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Private preferences holding PLAYLIST_MODE and REPEAT_MODE. These are kept apart from
     * getPreferences(MODE_PRIVATE), which saveListPosition uses for the scroll position and player
     * state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    // The stored shuffle mode wins; otherwise the playlist's or the service's mode is used.
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences appPreferences = getAppPreferences();
        String savedMode = appPreferences != null ? appPreferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a string that is not a ShuffleMode constant.
        // Only setShuffleMode writes this key, and it uses mode.name().
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Unlike the shuffle mode, there is no fallback to the playlist or the service: a missing
     * preference always gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        String savedMode = appPreferences != null ? appPreferences.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The playlist object itself goes through the manager's static setLastPlaylist slot, and the
     * intent carries only the action and the JSON file name. The slot must be filled before the
     * service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584007596_2721d6bc42_playlist.json");
        Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Writes the mode to the local list, to the service's list (which can be the same object after
     * onServiceConnected) and to preferences, so a later reload or expansion keeps it. A null or
     * empty prompt, as from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0)
            showToast(promptText);
    }

    /**
     * Same three-way update as setShuffleMode, but the service is told through setRepeatMode
     * rather than by writing its playlist's field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0)
            showToast(promptText);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it is treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * maxAge is in milliseconds and is passed to the manager as MAX_AGE_MILLISECS. Callers pass
     * 86400000 (24 h) for normal loads and 0 when track info is being shown or restored.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584007596_2721d6bc42_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Reports telephony as present unless a TelephonyManager exists and says PHONE_TYPE_NONE, so a
     * missing TELEPHONY_SERVICE counts as a phone.
     */
    private boolean hasTelephony() {
        boolean gotIt = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                gotIt = false;
            }
        }
        return gotIt;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The options menu may not exist yet when a load or expansion starts, for example from
     * onCreate. In that case the request is kept in refreshPending and carried out by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts only when it is on this screen's playlist; otherwise play stays
        // visible. The buttons are looked up lazily because onCreate may run before the controls
        // stub is inflated.
        boolean isThisPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isThisPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * Checks run in order: external storage mounted, then a playlist, a valid item, not a live
     * stream, and for ringtones a phone. Only when all pass is SetRingtoneService started, with
     * the item, the playlist folder and the type. Each failure shows its own long toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String prompt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String prompt = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                } else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                String prompt = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            }
        } else {
            String prompt = getString(R.string.error_no_playlist);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both pending fields are stored before anything else, because the rationale dialog and the
     * system permission callback both finish asynchronously and need the track index afterwards.
     * The type doubles as the permission request code, which onRequestPermissionsResult maps back
     * to a sound type.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionRequest = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getResources().getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is clicked, not
                                // from the method argument.
                                ActivityCompat.requestPermissions(Shoutcastradio_1584007596_2721d6bc42.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                };
                showPermissionRationale(rationale, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already held, the call goes straight to setAsSound. Types 1, 2
            // and 3 map to ringtone, notification and alarm; any other type does nothing, and the
            // pending state is cleared either way.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * The same click listener serves both buttons and decides by the which argument. Dismissing
     * with back or outside the dialog runs the cancel listener, which also clears the pending
     * state.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps the same pending state as the storage path. The settings screen is opened with request
     * code 50, and onActivityResult looks for that code to resume with setAsSoundWithPermission
     * once the grant exists.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionRequest = trackIndex;

        String rationale = getResources().getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this application's own package, so the settings screen shows the
                        // toggle for this app.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        };

        showPermissionRationale(rationale, clickListener, cancelListener);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URI for remote items. For example, title "Jazz", artist "A", no album and year "1999" give
     * "Jazz (A, 1999)", and a remote item adds " " plus its uri. With no title, the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;

                        if (hasAlbum)
                            itemTitle += ", " + album;

                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                description = itemTitle;

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // With nothing to describe the result is empty, so the caller's fallback applies.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionRequest);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View theView) {
        if (theView == null) {
            return;
        }

        int viewId = theView.getId();

        // Hands the local playlist to the service and plays its current index, or track 0 when
        // there is no playlist. Player type STREAM_MUSIC is set both on the service field and in the intent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackNo = 0;
                if (playlist != null) {
                    trackNo = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackNo);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                String analyticsEvent = getAnalyticsEvent();
                String analyticsLabel = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584007596_2721d6bc42");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist, the service moves the track. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String prompt = getString(R.string.error_no_playlist);
                    Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String prompt = getString(R.string.error_no_playlist);
                    Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes, based on the effective mode: the preference first,
            // then the playlist or the service.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. It starts from the playlist's field
            // rather than the stored preference, so without a playlist the first tap always
            // selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and opens the progress dialog. onPrepareDialog then starts the info task
        // for trackInfoItem, so the field must be set before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        boolean trackPlay = false;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeNowPlaying(selectedItem);
                            // describeNowPlaying returns empty when the item has neither a title
                            // nor a uri, and the app name is used instead.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
            // Downloads a non-live, downloadable track and plays it when the download completes.
            // The play request is wrapped in a PendingIntent that also carries a PendingIntent to
            // reload the saved playlist. Each PendingIntent takes its own RequestCodes.next()
            // value so the two are not merged by the system.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1584007596_2721d6bc42_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download and autoplay request is sent as a DOWNLOAD intent to a
                            // started service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                trackPlay = true;
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so they never interrupt another list. Autoplay is switched off
                // first so the service does not start the next track on its own.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the saved playback progress of the row's uri to 0. If the row is the
                // service's current track, playback stops first. Without a cache service and
                // without that match, nothing changes and the list is not redrawn.
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play actions (groups 11, 14 and 15) set trackPlay, so one analytics event is
        // logged per play request.
        if (trackPlay) {
            String analyticsEvent = getAnalyticsEvent();
            String analyticsLabel = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584007596_2721d6bc42");
        }

        return true;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String analyticsEvent = getAnalyticsEvent();
        String analyticsLabel = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584007596_2721d6bc42");
    }

    /**
     * Hands the manager an empty playlist shell carrying the folder, the source, the current
     * shuffle mode, repeat OFF and this class name as id. The manager fills it from the four
     * resource arrays and saves it afterwards. The result comes back as a PLAYLIST_EXPANDED
     * broadcast, and the refresh progress action shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Shoutcastradio_1584007596_2721d6bc42/radio_playlist_144";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();

        Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.setLastPlaylist(playlistExpander.build());

        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584007596_2721d6bc42_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584007596_2721d6bc42_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584007596_2721d6bc42_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584007596_2721d6bc42_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584007596_2721d6bc42_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. A
     * pending autoplay is then started only when the service is stopped, or paused on a different
     * list. For example, with autoPlayTrack 2 and the service paused on another playlist, track 2
     * plays and autoPlayTrack returns to -1. Without both playlist and service, nothing is
     * consumed and a later call or onServiceConnected decides.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        PlaylistAdapter playlistAdapter = null;
        if (adapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584007596_2721d6bc42);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameServicePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSameServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameServicePlaylist))
                    playTrack(0);
            } else {
                // No autoplay is pending, so there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584007596_2721d6bc42_activity_title);

        // The controls layout is inflated before any button lookup; the play, pause and stop
        // fields below depend on it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorId == -1) {
            accentColorId = AppUtils.getAppNameResId(this);
        }

        // Saved state is restored before the playlist load is chosen, because a shown or pending
        // track info dialog changes the load's max age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is true only for a brand-new launch (no saved state) that did not come
        // from the notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded asynchronously: with a one-day
        // max age normally, or 0 while track info is involved. Otherwise the list is built
        // directly from the four resource arrays and shown at once.
        if (!Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584007596_2721d6bc42_track_types, R.array.Shoutcastradio_1584007596_2721d6bc42_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long age = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                requestPlaylistLoad(age);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Shoutcastradio_1584007596_2721d6bc42/radio_playlist_144";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Shoutcastradio_1584007596_2721d6bc42_track_files, R.array.Shoutcastradio_1584007596_2721d6bc42_track_titles, R.array.Shoutcastradio_1584007596_2721d6bc42_track_descriptions, R.array.Shoutcastradio_1584007596_2721d6bc42_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                trackExpander.shuffleMode = shuffleMode;
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();

                playlist = trackExpander.build();

                refreshList();
            }

        } else {
            // A load or expansion is already running, so none is started. Expandability is worked
            // out again only on a fresh launch, since saved state already holds it, and the
            // refresh spinner is shown while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584007596_2721d6bc42_track_types, R.array.Shoutcastradio_1584007596_2721d6bc42_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Initialize screen orientation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme instead of a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Shoutcastradio_1584007596_2721d6bc42.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Shoutcastradio_1584007596_2721d6bc42.this.showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * -1 means "resolve from the toolbar theme". A foreground of 0xFFFFFFFF has the int value -1
     * and therefore also takes the theme branch. When no toolbar theme resolves, the previous
     * themeColorValue stays. The value then tints play, pause and stop, and colours the title and
     * time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor != -1) {
            themeColorValue = themeColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = themeToolbarColor;
                themeColorValue = themeToolbarColor;
            }
        }

        toolbarColorOverride = themeColorValue;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColorOverride = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColorValue);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColorValue);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColorValue);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the action bar with a share icon when showShareAction is
        // set, and removed otherwise.
        if (showShareAction) {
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

        // refreshNeeded decides whether the refresh item exists at all. A refresh requested before
        // the menu existed is replayed here through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and dropping the service reference keep late callbacks from
        // working on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Items that leave result false, including both shuffle items, are also passed to
        // super.onOptionsItemSelected. The repeat items are handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share:
                String description = "";

                // Prefers the service's now-playing text unless it equals the no_track string, and
                // adds the uri for remote items. Without a track on the service, the local current
                // item is described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0)
                            description += " ";

                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int listIndex = playlist.getCurrentIndex();
                    if (listIndex != -1) {
                        description = describeNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshList restore it once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                String analyticsEvent = getAnalyticsEvent();
                String analyticsLabel = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584007596_2721d6bc42");
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                startNowPlayingScreenUpdates();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem gettingTrackInfo = trackInfoItem;
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (isNewBadHtml(gettingTrackInfo.uri)) {
                            trackInfoItem = gettingTrackInfo;
                            final StreamInfoTask.ResultListener streamInfoHandler = new Shoutcastradio_1584007596_2721d6bc42StreamInfoListener(this, gettingTrackInfo);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                            trackInfoTask = streamInfoTask;
                            String[] taskParams = new String[1];
                            taskParams[0] = gettingTrackInfo.uri;
                            streamInfoTask.execute(taskParams);
                            return;
                        } else {
                            prepareTrackInfo(gettingTrackInfo, StreamInfo.unknown());
                        }
                    } else {
                        trackInfoItem = gettingTrackInfo;
                        final TrackInfoCallback cacheInfoHandler = new Shoutcastradio_1584007596_2721d6bc42TrackInfoCallback(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(cacheInfoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor assetFile = null;
                                String fileName = gettingTrackInfo.uri;
                                // The asset path is the playlist folder plus "/" plus the item
                                // uri; for example, folder
                                // "Shoutcastradio_1584007596_2721d6bc42/radio_playlist_144" and
                                // uri "a.mp3" open
                                // "Shoutcastradio_1584007596_2721d6bc42/radio_playlist_144/a.mp3".
                                // Without a playlist, that same default folder is used.
                                String assetFolder = playlist != null ? playlist.folder : "Shoutcastradio_1584007596_2721d6bc42/radio_playlist_144";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                assetFile = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFile});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            prepareTrackInfo(gettingTrackInfo, StreamInfo.unknown());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(cacheInfoHandler);
                            trackInfoTask = remoteInfoTask;
                            String[] taskParams = new String[1];
                            taskParams[0] = gettingTrackInfo.uri;
                            remoteInfoTask.execute(taskParams);
                            return;
                        }
                    }

                } else {
                    // With no item to fetch, the progress dialog is removed through the handler,
                    // so the removal runs after this preparation call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {

                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                            }
                        });
                    }
                }
                break;

        }

    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void startNowPlayingScreenUpdates() {
                // Does nothing unless the info dialog is marked as showing and its view exists.
                // Each optional section (artist, album, year, trackInfoShoutcast, description) is
                // shown with its heading and divider only when its text is non-empty, while the
                // title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    View infoView = trackInfoView;
                    if (infoView != null) {
                        TextView textView;

                        textView = (TextView)infoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                text = trackInfoTitle;
                            else
                                text = getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }

                        View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                        View artistLineView = infoView.findViewById(R.id.artist_line);
                        View aristTextView = infoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                            if (aristTextView != null) {
                                textView = (TextView)aristTextView;
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                            if (aristTextView != null) aristTextView.setVisibility(View.GONE);
                        }

                        View albumHeadingView = infoView.findViewById(R.id.album_heading);
                        View albumLineView = infoView.findViewById(R.id.album_line);
                        View albumTextView = infoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                textView = (TextView)albumTextView;
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                            if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                        }

                        View yearHeadingView = infoView.findViewById(R.id.year_heading);
                        View yearLineView = infoView.findViewById(R.id.year_line);
                        View yearTextView = infoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                textView = (TextView)yearTextView;
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                            if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                        }

                        View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                        View shoutcastTextView = infoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                textView = (TextView)shoutcastTextView;
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                            if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                        }

                        View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                        View descriptionLineView = infoView.findViewById(R.id.description_line);
                        View descriptionTextView = infoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null) {
                                textView = (TextView)descriptionTextView;
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                            if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /** Ends a finished fetch: as prepareTrackInfo does first, so a saved state does not restart it. */
    void clearKeepScreenOn() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New trackInfo fields are shown from the top, as prepareTrackInfo does once it sets them. */
    void stopTrackInfoUpdates() {
        trackInfoScrollY = 0;
    }

    /**
     * The task fields are cleared on the calling thread, and all view and dialog work is posted to
     * the handler so task callbacks can call this from any thread. For known stream info, the song
     * title is appended after two line breaks, for example "Radio One" and "Song" give "Radio
     * One", a blank line, then "Song". Status, listener counts and bitrate go into
     * trackInfoShoutcast.
     */
    void prepareTrackInfo(AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem fItem = item;
            final StreamInfo fStreamInfo = streamInfo;
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String statusDescription;
                    // StreamInfo.unknown() is compared by reference, so only that exact instance
                    // selects the plain-title branch.
                    if (fStreamInfo != null && fStreamInfo != StreamInfo.unknown()) {
                        String breakTag = System.getProperty("line.separator");
                        String songTitle = fStreamInfo.getSongTitle();

                        if (songTitle.length() > 0) {
                            trackInfoTitle = fItem.title + breakTag + breakTag + songTitle;
                        } else {
                            trackInfoTitle = fItem.title;
                        }

                        StringBuilder description = new StringBuilder();
                        // Any non-zero status counts as online.
                        description.append(getString(fStreamInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        ));
                        description.append(breakTag);
                        description.append(getString(R.string.metadata_current_listeners, fStreamInfo.currentListeners, fStreamInfo.uniqueListeners));
                        description.append(breakTag);
                        description.append(getString(R.string.metadata_peak_listeners, fStreamInfo.peakListeners));
                        description.append(breakTag);
                        description.append(getString(R.string.metadata_max_listeners, fStreamInfo.maxListeners));
                        description.append(breakTag);
                        description.append(getString(R.string.metadata_bitrate, fStreamInfo.bitrate));
                        statusDescription = description.toString();
                    } else {
                        trackInfoTitle = fItem.title;
                        statusDescription = "";
                    }

                    trackInfoShoutcast = statusDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(fItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is read into playerType on each start, while the service intents built
        // here still pass STREAM_MUSIC.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584007596_2721d6bc42.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service is usually not connected yet, in which case this returns without changes and
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updateNowPlaying set the title again from
        // the service.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs only when the service plays this playlist. A position of -1 shows "0:00". Any pending
     * progress tick is removed before a new one is posted one second ahead, so repeated calls keep
     * a single update loop.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the title view is not cached: on the first update
                // after onStop or after playTrack has cleared it. Broadcasts update it in between.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                }
                setTimeText(positionText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Uses Playlist.matches rather than identity, so a reloaded copy of the same playlist still
     * counts. It is true whatever the playback state, even when stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Null is never new; any other URL is new unless it equals lastBadHtml.
     */
    boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's cached path exists.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the updated playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the lists are compared.
                Playlist.prepare();
                // When the service's list is not equal to this screen's list but does match the
                // new one, the service's current item is looked up in the new list. That tries the
                // current index, then the item itself, then its uri. For example, if the service
                // plays the item now at index 2, the new list's current index becomes 2. An index
                // that is not valid leaves it unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(updatedPlaylist)) {
                        // A service list that does not match the new one is left untouched, so
                        // another screen's playback is never replaced.
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = updatedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentTrack)) {
                        updatedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state, so row indicators stay correct
                // after the swap.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * LOADED and EXPANDED both swap in the manager's last playlist, reapply the stored modes, sync
     * the service and redraw. Only LOADED saves the list again and restarts the pause blink, while
     * EXPANDED hides the refresh spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards it would
                // compare against the new list. A service with no list counts as the same one.
                boolean isSameServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.getLastPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (isSameServicePlaylist) {
                        // isSameServicePlaylist can only be true with a non-null service, so this
                        // call is always on a live reference.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Shoutcastradio_1584007596_2721d6bc42_PlaylistManager.getLastPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isSameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshAction();

            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584007596_2721d6bc42.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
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

    public class AudioServiceReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();

             // Broadcasts from a service playing another list are ignored, so this screen's
             // controls reflect only its own playlist.
             if (!isPlayingThisPlaylist()) return;

             if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {

                 String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                 int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                 // The STATE extra must be a PlaybackState name; valueOf throws on any other
                 // value, including a missing one.
                 switch (AudioService.PlaybackState.valueOf(state)) {
                     case Stopped:
                         if (seekBar == null)
                             seekBar = (SeekBar)findViewById(R.id.seekbar);
                         if (seekBar != null) {
                             seekBar.setProgress(0);
                         }
                         setTimeText("0:00");
                         updatePlayButtons(false);

                         if (blinker != null && timeCurrentView != null) {
                             blinker.stop();
                             timeCurrentView.setVisibility(View.VISIBLE);
                         }

                         // The title is cleared on stop unless it already shows the no_track text,
                         // which is kept.
                         if (statusText != null) {
                             if (!statusText.equals(getString(R.string.no_track))) {
                                 setTrackTitle("");
                             }
                         }
                         break;

                     case Preparing:
                         if (audioService != null) {
                             setTrackTitle(audioService.getNowPlayingText());
                         }

                         updatePlayButtons(true);

                         if (blinker != null && timeCurrentView != null) {
                             blinker.stop();
                             timeCurrentView.setVisibility(View.VISIBLE);
                         }
                         if (seekBar != null) {
                             seekBar.setProgress(0);
                         }
                         setTimeText("0:00");
                         break;

                     case Playing:
                         updateNowPlaying();
                         updatePlayButtons(true);

                         if (blinker != null && timeCurrentView != null) {
                             blinker.stop();
                             timeCurrentView.setVisibility(View.VISIBLE);
                         }
                         break;

                     // While paused, the blinker flashes the time text; Preparing, Playing and
                     // Stopped stop it and leave the text visible.
                     case Paused:
                         updatePlayButtons(false);
                         if (blinker != null) {
                             blinker.start();
                         }
                         break;

                     default:
                         break;
                 }

                 // The list is redrawn on every state change so the row indicators follow the
                 // service.
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }

             } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                 // The seek bar is updated only when it has been looked up, which happens on a
                 // Stopped broadcast; the time text is set either way.
                 if (seekBar != null) {
                     int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                     seekBar.setProgress(seekPosition);
                     setTimeText(TimeFormatter.format(seekPosition));
                 } else {
                     int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                     setTimeText(TimeFormatter.format(seekPosition));
                 }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, real text is blanked unless the
                // title already shows no_track, so a finished track does not linger as the title.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * On connect, if the service holds the same non-empty playlist, that object is adopted so both
     * sides share one list. Otherwise the service is given this screen's list. Pending autoplay
     * then runs only when the service is stopped, or paused on a different playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Marks the service bound and refreshes the controls before any playlist decision, so
            // the controls show the service's state even when no local playlist exists yet.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that matches this screen's list is adopted as the same
                // object. A null or empty one is replaced with this screen's list. A different
                // non-empty list is left running.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {

                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may start only when the service is stopped, or paused on another list;
                // a track already playing is never interrupted. Both autoplay flags are cleared
                // whether or not playback started.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * After binding, the cache service switches its current data file, then loads this screen's
     * cache file if one is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Shoutcastradio_1584007596_2721d6bc42_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Empty or null text is ignored. Otherwise the single toast has its text replaced and is shown
     * again.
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
     * Reconciles cache records with the files on disk and with the audio service's playback state,
     * returning whether any record changed. The activity field must be set before execute, because
     * each step reads through it. onPostExecute redraws the list only for a completed,
     * non-cancelled pass that changed something.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1584007596_2721d6bc42 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are started during the pass only when NetworkState allows
                // downloading.
                boolean autoRefresh = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a foreign service list, AudioItem.empty() stands in for the service
                    // item, so no row is taken for the current track.
                    AudioItem serviceItem = isSameServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = activity.playlist.size();
                    for (int audioIndex = 0; audioIndex < audioCount; ++audioIndex) {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(audioIndex);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isServiceItem = audioItem.isSameAs(serviceItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged as cached loses the flag when its file is missing.
                            // A DOWNLOADED record without the flag gains it when the file exists,
                            // or drops back to NONE when it does not. For example, a DOWNLOADED
                            // record whose file is present ends up flagged cached.
                            if (cacheItem.cached) {
                                // The stored flag is kept only when the cached file exists.
                                if (!activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoRefresh && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isSameServicePlaylist && isServiceItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING when playing,
                        // or PAUSED when paused; a stopped service leaves it as is.
                        if (isSameServicePlaylist && isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and file existence are reconciled;
                    // playback states are left as they are.
                    int audioCount = activity.playlist.size();
                    for (int audioIndex = 0; audioIndex < audioCount; ++audioIndex) {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(audioIndex);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The local current index is set first so the service receives a list already pointing at the
     * track. The item is read through the adapter, so nothing plays until refreshList has
     * installed one. When the service is not bound yet, the same play intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * Created while the activity is constructed, so it posts to the thread that constructed it;
     * posted dialog and track info work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible. onStop and the non-paused
     * states stop it and force the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {

            if (timeCurrentView != null) {
                int visible = blinkVisible ?
                        View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position every second and posts itself again while the service is playing,
     * through the seek bar when one has been looked up and through the time view otherwise. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
