/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist itself comes
 * from Radio159948_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. onCreate either builds the playlist directly from resource arrays or asks the
 * manager for it. onStart binds both services and registers three receivers, and the connection
 * and receiver callbacks reconcile the activity's playlist with the service's playlist and start
 * any pending auto-play. onStop saves the playlist, unbinds and unregisters. Ringtone requests go
 * through a write-settings check and a storage-permission check, with the pendingRingtoneType and
 * pendingTrackIndex fields carrying the choice across those steps, while the track-info dialogs
 * keep their state in fields that survive recreation through the saved instance state.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshList passes this activity to the adapter for all three roles.
 */
public class Radio159948 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Feature switches for the row context menu and the options menu: canSetRingtone gates group
     * 1, notificationEnabled group 2, alarmEnabled group 3 and shareEnabled group 4, both when
     * entries are added and when a selection is handled. shareMenuShown decides whether the share
     * options item stays. Of the five, only the two share flags start out true.
     */
    private boolean canSetRingtone = false, notificationEnabled = false,
                alarmEnabled = false, shareEnabled = true, shareMenuShown = true;

    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppUtils, and the share paths
     * use it to name the app in the fallback "listening to" text.
     */
    int appNameRes = -1;

    /**
     * Menu code of a ringtone request still in progress: 1 ringtone, 2 notification, 3 alarm.
     * These are not RingtoneManager constants, and -1 means no request. It survives the rationale
     * dialog, the write-settings screen and the permission callback, and each of those clears it
     * on refusal.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index paired with pendingRingtoneType; it is set and cleared together with it and
     * is read back by onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. onStart uses the pair to avoid binding twice, and onStop uses it to
     * unbind even when the connection has not completed yet.
     */
    private boolean serviceBound = false, cacheBound = false, bindRequested = false;
    /**
     * Holds the return value of bindService for the cache service, so onStop calls unbindService
     * only for a bind that actually succeeded.
     */
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays null until playerConnection connects and is cleared again in onDestroy, so every use
     * in this class checks it first.
     */
    private AudioService audioService = null;
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyToolbarColor once the toolbar theme or a swatch color is
     * known; accentColor tints the control icons and texts.
     */
    private int accentColor = 0xDFFFFFFF, toolbarAccent = 0xDFFFFFFF;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so its background loop stops when the activity leaves the
     * screen.
     */
    private RadioCacheSyncTask cacheSyncTask;
    private CacheSession cacheLoader;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated in onCreateDialog for dialog 2. prepareTrackInfoDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The last title text given to setTitleText. It is kept even when the view is missing, saved
     * in the instance state, and compared with the no_track string before the title is cleared on
     * stop.
     */
    private String statusText;

    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView titleView, timeView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. Background
     * lookup callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * The activity's own playlist. It may be replaced by the service's matching instance in
     * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable records that the playlist must come from the manager rather than straight
     * from resources. needRefresh keeps the refresh menu item. refreshSpinning remembers that the
     * refresh spinner should show once that menu item exists. All three are saved in the instance
     * state.
     */
    private boolean playlistExpandable, needRefresh, refreshSpinning;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are
     * available; it is set only on a fresh launch that did not come from a notification.
     * retainingConfig is set when the instance is retained for a configuration change and cleared
     * in onPause.
     */
    private boolean autoPlayPending, retainingConfig;
    /**
     * Flipped on each progressBlinker run to alternate the visibility of the time text.
     */
    private boolean blinkVisible = false;
    /**
     * rotation is read from the default display in onCreate. autoPlayTrack is the index from the
     * "AutoPlayTrack" intent extra, where -1 means none, and it takes precedence over
     * autoPlayPending.
     */
    private int rotation = -1, autoPlayTrack = -1;

    /**
     * Set only while the options menu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Track info dialog state
    boolean trackInfoShowing;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
     * after the description is laid out, and loadTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Track whose info lookup is running or about to run. onPrepareDialog for dialog 3 reads it,
     * and it is saved as a parcelable so a lookup interrupted by recreation can be picked up
     * again.
     */
    AudioItem pendingItem;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running info lookup. Cancelling dialog 3 cancels it, and so does onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status lookup returned nothing or unknown; isNewHtml then skips
     * the lookup for that stream. It is volatile so a write made on one thread is visible to
     * readers on another.
     */
    volatile String lastBadHtml;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen opened by requestWriteSettings. Once the
        // permission is granted and both pending values are set, the request continues to the
        // storage-permission step; otherwise the pending request is dropped. Other codes only
        // reach super.
        switch(requestCode)
        {
            case 50:
            {
                if(canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Each entry's item id is the row position chosen in onCreateContextMenu, and its group id
        // selects the action. An id of -1 means no row, so the call is passed to super.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {

                    // Groups 1 to 3 share this pattern. With WRITE_SETTINGS allowed they go
                    // straight to the storage-permission step; otherwise the user is asked to open
                    // system settings, and the choice is kept in the pending fields for
                    // onActivityResult.
                    if (canSetRingtone) {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }

                } break;

                case 2: {

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }

                } break;

                case 3: {

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }

                } break;

                case 4: {

                    if (shareEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);

                            if (track != null) {
                                // An empty result from formatNowPlaying, meaning no title and no
                                // URI, falls back to "listening to" followed by the app name. The
                                // chooser starts only when an intent was built, so a missing track
                                // or playlist shows only a toast.
                                String msg = formatNowPlaying(track);
                                if (msg.length() == 0) {
                                    String name = AppUtils.getAppName(this, appNameRes);
                                    msg = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }

                } break;

                case 6: {

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Storing the track before showDialog(3) is required, because
                            // onPrepareDialog for id 3 reads pendingItem to decide which lookup to
                            // start.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }

                } break;

                case 11: {

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        // Download-and-play applies only to downloadable tracks that are not live
                        // streams; other rows silently do nothing.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A separate RequestCodes.next() value is taken for each PendingIntent
                            // built below. The play intent targets AudioService and carries the
                            // track index, the music stream type, the playlist id when there is
                            // one, the manager action prefix and the title when it is not empty.
                            int requestCode = RequestCodes.next();
                            Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                            Playlist current = playlist;
                            String musicTitle = track.title;

                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (current != null) playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", current.id);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio159948_PlaylistManager.getActionPrefix());
                            if (musicTitle != null && !musicTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", musicTitle);
                            }

                            // Create a load intent for the playlist manager service
                            Intent loadIntent = Radio159948_PlaylistManager.createLoadIntent(this, "Radio159948_playlist.json");

                            // Set that intent on the intent that will start playback after the track is downloaded
                            PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", load);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound, the download is requested directly
                            // with the play intent as its completion action. Without it,
                            // AudioCacheService is started with the DOWNLOAD action and the same
                            // intent in the AUTOPLAY extras.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri, false, true, pendingPlayIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                                Analytics.logEvent("Radio", "Play", "Radio159948");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                } break;

                case 12: {

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // intent stays null when the bound cache service takes the request
                            // directly, so startService runs only on the fallback path, with
                            // AUTOPLAY false.
                            intent = null;

                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(track.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            }

                            if (intent != null) startService(intent);
                        }
                    }

                } break;

                case 13: {

                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }

                } break;

                case 14:
                case 15: {

                    // Groups 14 and 15 both start the chosen row through playTrack and log the
                    // same play event.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio159948");

                } break;

                case 16: {

                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Before the action is sent they force the music
                    // stream type and turn off auto-play.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),  null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                } break;

                case 17: {

                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                } break;

                case 18: {

                    if (audioService != null && playlist != null) {
                        // For the current track, playback stops and the cached progress resets to
                        // 0. For any other track, only the progress resets, and only with a bound
                        // cache service. flag is reused to mean that something changed, so the
                        // list redraws only then.
                        boolean flag = playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(index);

                        if (flag) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String key = playlist.getUri(index);
                                audioCacheService.setItemProgress(key, 0);
                            }

                            flag = true;
                        }
                        else if (audioCacheService != null) {
                            String key = playlist.getUri(index);
                            audioCacheService.setItemProgress(key, 0);
                            flag = true;
                        }

                        if (flag) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                } break;

                case 19: {

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion mirrors the download paths: the bound cache service is
                            // called directly, otherwise the service is started with the DELETE
                            // action and the track URI.
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }

                } break;

                default: return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text from the title, then the non-empty artist, album and year in
     * parentheses joined by ", ", then the URI for remote tracks. A track without a title uses
     * only its URI. For example, title "Song" with only album "B" on a local track gives "Song
     * (B)" inside listening_to. A null track, or one with neither title nor URI, yields "".
     */
    private String formatNowPlaying(AudioItem track) {
        String title = "", subtitle = "";
        String item = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean flagArtist = (artist != null && artist.length() > 0);
                boolean flagAlbum = (album != null && album.length() > 0);
                boolean flagYear = (year != null && year.length() > 0);

                title = track.title;

                if (flagArtist || flagAlbum || flagYear) {
                    subtitle += title + " (";

                    if (flagArtist) {
                        subtitle += artist;
                        if (flagAlbum) {
                            subtitle += ", " + album;
                        }
                        if (flagYear) {
                            subtitle += ", " + year;
                        }
                    } else if (flagAlbum) {
                        subtitle += album;
                        if (flagYear) {
                            subtitle += ", " + year;
                        }
                    } else if (flagYear) {
                        subtitle += year;
                    }

                    subtitle += ")";
                } else {
                    subtitle += title;
                }

                item = subtitle;

                if (track.isRemote()) {
                    if (item.length() > 0) {
                        item += " ";
                    }

                    item += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0) {
                item = track.uri;
            }
        }

        // Wrapped in listening_to unless empty. Example: title "Song", artist "A", year "1999",
        // shareable → "Song (A, 1999) <url>". With no title but a URL, only the URL is used.
        return item.length() > 0 ? getString(R.string.listening_to, item) : "";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, never the 1 to 3 menu
     * codes.
     */
    private String getRingtoneTypeName(int type) {

        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted here.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static String getEventName() {
        String name = "Radio";
        // "Radio" lowercased plus the suffix gives "radio_event" on every call.
        return name.toLowerCase() + "_event";
    }

    /**
     * Checks in order that storage is mounted, a playlist exists and the index is valid, then
     * refuses live streams and refuses ringtones on devices without a phone radio; each failure
     * shows a long toast. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String name = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, name);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType here is the 1 to 3 menu code. When storage permission is missing, it doubles as
     * the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to the
     * ringtone kinds. When permission is already granted, the code is translated to a
     * RingtoneManager type at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onPosClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRingtoneType still holds the same 1 to 3 code stored
                                // above, because only refusal paths reset it.
                                ActivityCompat.requestPermissions(Radio159948.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                            } break;

                            // Cancel and any button other than OK drop the pending request, as the
                            // cancel listener below does for a dismissed dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onPosClick, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            switch(ringtoneType)
            {
                case 1:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3:
                {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                } break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value; dismissing with
     * back goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void applyToolbarColor(int themeColor) {

        // A themeColor of -1 means the accent comes from the toolbar theme's text color. If the
        // toolbar_theme attribute does not resolve, accentColor keeps its previous value.
        if (themeColor == -1) {
            int resName = R.attr.toolbar_theme;
            int resId = ThemeUtils.resolveAttr(this, resName);

            if (resId != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, resId);
                accentColor = ThemeUtils.getTextColor(themeId);
            }
        } else {
            accentColor = themeColor;
        }

        // toolbarAccent starts as accentColor and is replaced by the theme's accent color, with
        // accentColor as the fallback when the theme has none.
        toolbarAccent = accentColor;

        int resName = R.attr.toolbar_theme, resId = ThemeUtils.resolveAttr(this, resName);
        if (resId != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, resId);
            toolbarAccent = ThemeUtils.getAccentColor(themeId, accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and alpha and paints it in the accent color; the
            // play, pause and stop icons and the title and time texts all use accentColor.
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id;
        Intent intent;

        if (v != null) {
            id = v.getId();

            // Play hands the activity's playlist to the service first, then sends the play action
            // with the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio159948");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service.
                // Otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on, so the next click turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String message;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing playlist
                // or mode counts as OFF. For example, a playlist on ONE_TRACK moves to ALL_TRACKS
                // with the repeating_all_songs toast.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {

                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);

                    } break;

                    case ONE_TRACK: {

                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);

                    } break;

                    case ALL_TRACKS: {

                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);

                    } break;
                }
            }
        }
    }

    /**
     * Each run reads the service position, where -1 means no position and shows "0:00". It reposts
     * itself after 1000 ms only while the service is playing, so the loop ends by itself on pause
     * or stop. updateNowPlaying removes queued copies from timeView before starting it, so only
     * one loop runs there.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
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
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; connecting first refreshes the
            // now-playing UI and stops the blinker if this playlist is paused.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();
            if (playingThisPlaylist && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // Reuse the service's playlist when it matches; otherwise hand ours to the service
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only when the service is idle, meaning stopped or paused on
                // another playlist. An explicit autoPlayTrack beats the default track 0. Both
                // requests are cleared whether or not anything played, so each request is tried
                // once; refreshList runs the same rule when the playlist arrives after the
                // connection.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, which is why playTrack
            // can find audioService set while serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is switched to the shared default first, then this activity's own
            // cache file is loaded if present, in that order.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio159948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache session along with the bound flag.
            cacheLoader = null;
        }
    };

    private void updatePlayControls(boolean playing)
    {
        // The pause button replaces play only when the service is playing and its playlist is this
        // one; another playlist playing leaves play visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleText(String text)
    {
        // statusText is updated even when the view cannot be found, so the text still reaches the
        // saved instance state.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text)
    {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The track is taken from the adapter, so nothing plays without an adapter, an item at that
     * index or a service. The playlist's current index is moved first in every case.
     */
    private void playTrack(int index) {

        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateNowPlaying rewrite the title, since it sets
            // the title only when that field is null.
            titleView = null;

            // A bind is requested again when the connection was lost; the connection callback then
            // refreshes the UI, and otherwise the refresh happens at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio159948");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // The row position becomes the item id of every entry, so onContextItemSelected knows the
        // row. The group id picks the action, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneNetwork()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The mode goes to both the activity's playlist and the service's playlist, which may be
     * different objects, and is stored by name under PLAYLIST_MODE. commit writes synchronously.
     * The options menu passes a null message, so only the indicator button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through its setter and the activity's playlist through the
     * field, and is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused, so a new message replaces the
            // one already showing.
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
     * Each run flips the time text between visible and invisible. Preparing, Playing and Stopped
     * broadcasts start the blinker, while Paused, a paused reconnect and onDestroy stop it.
     */
    private Blinker progressBlinker = new Blinker(
            new Runnable() {

                @Override
                public void run() {

                    if (timeView != null) {
                        if (blinkVisible) {
                            timeView.setVisibility(View.VISIBLE);
                        } else {
                            timeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Publishes an empty playlist shell with the folder, the saved shuffle mode, repeat OFF and
     * the class name as id. It then starts the manager with the EXPAND action, the four resource
     * arrays, the file name and SAVE_AFTER_EXPANDING. The result comes back as a PLAYLIST_EXPANDED
     * or ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent(
                "net.mivorio.dev278432.app406510.Radio159948.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio159948_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio159948/radio_playlist_71";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist playlist = expander.build();
        Radio159948_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio159948_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio159948_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio159948_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio159948_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159948_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void refreshList()
    {
        // The adapter is created on the first call and only given the new playlist afterwards; the
        // saved scroll position is then restored.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            int itemRes = R.layout.audio_list_row_radio159948;

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemRes));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and a service, so whichever of this method and
        // onServiceConnected runs second triggers it. With neither autoPlayTrack nor
        // autoPlayPending set, the method returns before touching the flags.
        if (playlist != null && audioService != null) {
            boolean shouldPlay, samePlaylist;

            // Auto-play runs if the service is stopped, or if it is paused on a different playlist.
            // A paused session of this same playlist is left alone.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name wins. valueOf throws IllegalArgumentException if the stored name is not a
        // ShuffleMode constant.
        if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);

        // Without a stored value the mode falls back to the playlist, then to the service, then to
        // SEQUENTIAL.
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

    private Playlist.RepeatMode getRepeatMode() {
        // Only the stored value counts here; without one the result is OFF, whatever the playlist
        // or service holds.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise true when our playlist
        // matches the one the service holds.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void saveListState() {

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            // getPreferences uses a file private to this activity, separate from the shared file
            // returned by getPrefs; restoreScrollPosition reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, index);

                    if (playlist != null) {
                        key = "playerState";
                        editor.putString(key, playlist.playbackState.name());

                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the stored listIndex, or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            int index = prefs.getInt(key, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared mode preferences, holding PLAYLIST_MODE and REPEAT_MODE, live in this named file
        // rather than the activity's own file.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private static String getExtPlaylistBroadcastAction(String name) {
        // Example: "ERROR" gives
        // "net.mivorio.dev278432.app406510.Radio159948.PlaylistManager.broadcast.ERROR". The
        // filter in onStart and the receiver both build actions this way.
        return "net.mivorio.dev278432.app406510." + "Radio159948" + ".PlaylistManager.broadcast." + name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)  {
        // Request codes 1 to 3 are the ringtone kinds sent by setRingtoneWithPermission, and the
        // ringtone is set only when the first result is granted. An empty result array, as with an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // The pending request is cleared after every result, including codes handed to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23, WRITE_SETTINGS is granted at install time, so older devices report true.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int ringtoneType, int index) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onPosClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onPosClick, onCancel);
    }

    private boolean isNewHtml(String key) {
        // A null key gives false. Any other key gives true unless it equals the stream whose last
        // status lookup failed.
        return key != null && !key.equals(lastBadHtml);
    }

    private boolean isPhoneNetwork() {
        // Any phone type other than NONE counts as a phone network, and a missing TelephonyManager
        // also gives true.
        int type = TelephonyManager.PHONE_TYPE_NONE;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            type = manager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    void loadTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // Clearing the task and the pending item first means a lookup that has finished is not
        // saved and resumed. The rest is posted to handler because this can be called from a
        // lookup callback, and dialogs are changed inside the runnable.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(3);

                        String title, artist, album, year, info;

                        title = artist = album = year = info = "";

                        // Stream details are shown only when info is not null and is not the
                        // StreamInfo.unknown() instance, which is compared by identity. For
                        // example, title "Radio X" with song "Tune" becomes "Radio X", two line
                        // separators, then "Tune". Without details only the item title is used.
                        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                            title = audioItem.title;
                            String sep = System.getProperty("line.separator");

                            if (streamInfo.getSongTitle().length() > 0) {
                                title += sep;
                                title += sep;
                                title += streamInfo.getSongTitle();
                            }

                            // A nonzero status selects the online text. Listener counts, peak,
                            // maximum and bitrate each follow on their own line.
                            info  = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            info += sep;
                            info += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                            info += sep;
                            info += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                            info += sep;
                            info += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                            info += sep;
                            info += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        } else {
                            title = audioItem.title;
                        }

                        // Artist, album and year are always empty from this path. Setting
                        // trackInfoShowing before showDialog(2) matters, because
                        // prepareTrackInfoDialog fills the view only while it is true.
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoDescription = audioItem.description;
                        trackInfoShoutcast = info;
                        trackInfoScrollY = 0;

                        trackInfoShowing = true;

                        showDialog(2);

                        isNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /** Ends a finished lookup, as loadTrackInfo does first, so a saved state does not resume it. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info is shown from the top, as loadTrackInfo does. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when titleView is
     * null, which happens after playTrack or onStop clear it.
     */
    private void updateNowPlaying() {
        boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();

        if (playingThisPlaylist) {
            if (audioService.hasTrack())
            {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    // Removing queued runs before posting keeps a single progress loop on
                    // timeView.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * action starts, and the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "net.mivorio.dev278432.app406510.Radio159948.PlaylistManager.action.SAVE",
            null, this, Radio159948_PlaylistManager.class
        );

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159948_playlist.json");
        Radio159948_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The argument goes out as the MAX_AGE_MILLISECS extra; onCreate and onRestart pass 86400000
     * ms, which is 24 hours. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent(
            "net.mivorio.dev278432.app406510.Radio159948.PlaylistManager.action.LOAD",
            null, this, Radio159948_PlaylistManager.class
        );

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio159948_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);

        startService(intent);
    }

    /**
     * Callers assign playlist from loaded before calling, so the isEqualTo test compares the
     * service's list with the loaded list itself. A service playlist that differs and does not
     * match loaded makes the method return without touching the service. Otherwise the service
     * receives loaded, and when the service had a playlist, its playback state is copied over as
     * well.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist inService = audioService.getPlaylist();

            if (inService != null) {
                Playlist.prepare();

                if (!inService.isEqualTo(playlist)) {
                    if (!inService.matches(loaded)) {
                        return;
                    }

                    // Select the service's current track in the loaded playlist
                    int index = inService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(inService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                loaded.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Runs on a background thread and reconciles cache entries with files on disk and with the
     * live playback state. It returns a Boolean telling whether anything changed. The activity
     * field must be set before execute, because doInBackground reads it without a check.
     */
    final class RadioCacheSyncTask extends AsyncTask {
        Radio159948 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            CacheItem item;
            String key;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Queued items start their default download only while NetworkState reports a
                // connection.
                boolean mobile = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so the later current test compares against it.
                    AudioItem currentTrack = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState state;

                    int size = activity.playlist.size();
                    boolean current;

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            key = track.uri;
                            current = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(key)) {
                                item = activity.audioCacheService.getCacheItem(key);
                                // A flagged item keeps its flag only if its cached file exists on
                                // disk.
                                if (item.cached) {
                                    if (activity.audioCacheService == null ||
                                        item.fileName == null || item.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getCachedPath(item.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED item becomes flagged when its file is present.
                                    // Otherwise it is reset to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists())) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // state was read before the flag and status updates above, so
                                // these decisions use the entry's state as it was at the start of
                                // this iteration. A PLAYING or STREAMING entry that is not the
                                // current track becomes STOPPED.
                                state = item.state;
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!currentList || !current)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state. A stopped current track keeps its entry
                            // unchanged.
                            if (currentList && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the file checks run and playback states
                    // are left as they are.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            key = track.uri;

                            if (activity.audioCacheService.isTracked(key)) {
                                item = activity.audioCacheService.getCacheItem(key);
                                if (item.cached) {
                                    if (activity.audioCacheService == null ||
                                        item.fileName == null || item.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getCachedPath(item.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getCachedPath(item.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task, or one with nothing
            // changed, leaves the list as it is.
            boolean changed = (Boolean) result;

            if(!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this playlist, so another
            // playlist's events never reach these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {

                String key = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlaybackState constant name, converted back with
                // valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(key);

                switch (state) {
                    case Preparing: {

                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and restarts the time text at
                        // "0:00" with the blinker running.
                        updatePlayControls(true);

                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                    } break;

                    case Playing: {

                        updateNowPlaying();
                        updatePlayControls(true);

                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                    } break;

                    case Paused: {

                        // Paused shows play again and stops the blinker, so the time text stays as
                        // it was last left.
                        updatePlayControls(false);

                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }

                    } break;

                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayControls(false);

                        if (progressBlinker != null && timeView != null) {
                            progressBlinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                    } break;
                }

                // After any state change the list redraws, so the rows reflect the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String key = "net.mivorio.dev278432.app406510.extra.SEEK_POSITION";
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra(key, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    String key = "net.mivorio.dev278432.app406510.extra.SEEK_POSITION";
                    int position = intent.getIntExtra(key, 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String key = "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT";
                String text = intent.getStringExtra(key);

                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String key = "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE";
                String text = intent.getStringExtra(key);
                // An error message replaces the title; an error without a message changes nothing.
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Suffixes for getExtPlaylistBroadcastAction; onStart builds its filter from these same
         * constants, so the two stay in step.
         */
        private static final String PlaylistLoaded = "PLAYLIST_LOADED";
        private static final String PlaylistNotLoaded = "PLAYLIST_NOT_LOADED";
        private static final String PlaylistExpanded = "PLAYLIST_EXPANDED";
        private static final String PlaylistSaved = "PLAYLIST_SAVED";
        private static final String Error = "ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (getExtPlaylistBroadcastAction(PlaylistLoaded).equals(action)) {
                Playlist current = null;

                // Computed before playlist is replaced: the service counts as on the old list when
                // it has no playlist or its playlist matches the one being replaced.
                boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                current = Radio159948_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    // The manager's playlist takes the user's saved repeat and shuffle modes, is
                    // synced with the service and shown, then saved back through the manager.
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    // A service that was on the old list switches to the new one, and the
                    // now-playing UI refreshes; the blinker stops if this playlist is paused.
                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlaying();

                    boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();
                    if (playingThisPlaylist && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.stop();
                    }
                }
            }

            else if (getExtPlaylistBroadcastAction(PlaylistNotLoaded).equals(action)) {
                expandPlaylist();
            }

            else if (getExtPlaylistBroadcastAction(PlaylistExpanded).equals(action)) {
                // Same as the loaded case except nothing is saved and the now-playing UI is not
                // refreshed; the spinner is hidden even when the manager has no playlist.
                Playlist current = null;

                boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                current = Radio159948_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshAction();
            }

            else if (getExtPlaylistBroadcastAction(PlaylistSaved).equals(action)) {

            }

            else if (getExtPlaylistBroadcastAction(Error).equals(action)) {
                PlaylistStatus status;
                String stat = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");

                // A missing STATUS extra is ignored. Only ERROR_EXPANDING reacts, by hiding the
                // refresh spinner.
                if (stat != null) {
                    status = PlaylistStatus.valueOf(stat);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        } break;

                        default: {
                        } break;
                    }
                }
            }
        }
    }

    //
    // Overrides
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with this activity and "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio159948_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        // A color of -1 means no swatch color, so the controls background keeps its color. The
        // theme value goes to applyToolbarColor, where -1 again means the accent is taken from the
        // toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout group = (LinearLayout) findViewById(R.id.music_controls);
            if (group != null) group.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(theme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class, the content ad loads into contentAdLayout.
        super.onDelayedAdLoad();
        LinearLayout containerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, containerLayout);
    }

    //
    // Activity overrides
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio159948_activity_title);

        // Set up audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub takes the radio_controls layout; if inflation returns null, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated layout root already has.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the dialog was showing or a lookup was in progress
            // before recreation.
            trackInfoPending = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown again at once.
            if (statusText != null) setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // autoPlayTrack is read from the intent only on a fresh start, so a recreation does
            // not replay it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from anywhere but a notification asks for auto-play. For example, a
        // launch with fromNotification true leaves the current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        boolean pmLoading = Radio159948_PlaylistManager.isLoading(this);

        // While the manager is not already loading: an expandable playlist is requested from the
        // saved file, with a 24-hour maximum age or 0 when track info is pending or showing.
        // Otherwise the complete playlist is built from the four resource arrays right here and
        // shown.
        if (!pmLoading)
        {
            playlistExpandable = Playlist.isExpandable(this,
                                       R.array.Radio159948_track_types,
                                       R.array.Radio159948_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long minAgeMilliseconds = 86400000L;
                if (trackInfoShowing || trackInfoPending) minAgeMilliseconds = 0;
                loadPlaylist(minAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio159948/radio_playlist_71";

                expander = expander.addTracks(this,
                    R.array.Radio159948_track_files,
                    R.array.Radio159948_track_titles,
                    R.array.Radio159948_track_descriptions,
                    R.array.Radio159948_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // With a load already running, the answer comes through the receiver registered in
            // onStart. Only a fresh start recomputes expandability, and the spinner shows if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                       R.array.Radio159948_track_types,
                                       R.array.Radio159948_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio159948_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, containerLayout);

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Applies the theme-derived accent before any swatch color arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch(id) {
            case 2:
            {
                // The view is kept in trackInfoView so prepareTrackInfoDialog and
                // onSaveInstanceState can reach it; OK or cancel clears trackInfoShowing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    trackInfoShowing = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            }
                        )
                        .create();
            } break;

            case 3:
            {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it aborts a running
                // lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface d) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = pd;

            } break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
            // Each section (heading, divider line and text) for artist, album, year, stream
            // details and description shows only when its value is non-empty; otherwise all three
            // views are GONE. A missing title shows track_has_no_title.
            if (trackInfoShowing && trackInfoView != null) {
                TextView view;
                View label, line;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    view.setText(title);
                }

                label = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied through post, after the text is
                            // laid out, and only when a description exists.
                            scrollView.post(
                                new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track-info fields. Dialog 3 starts the lookup for
        // pendingItem.
        if (id == 2) {

            prepareTrackInfoDialog();
        }

        else if (id == 3) {

            final AudioItem audioItem = pendingItem;

            // Without an item, the error toast and the dialog removal are posted to handler rather
            // than done here.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            public void run() {
                                Toast.makeText(Radio159948.this,
                                               R.string.error_no_file_information,
                                               Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }
                        }
                    );
                }

                return;
            }

            // Live streams query their status unless their URI last failed. A known failure goes
            // straight to loadTrackInfo with unknown info, which shows only the title.
            if (audioItem.type.isLiveStream()) {

                if (isNewHtml(audioItem.uri)) {
                    pendingItem = audioItem;
                    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            // Skip the status lookup for this stream next time
                            if (info == null || info == StreamInfo.unknown()) {
                                lastBadHtml = audioItem.uri;
                            }

                            loadTrackInfo(audioItem, info);
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;

                    task.execute(audioItem.uri);
                } else {
                    loadTrackInfo(audioItem, StreamInfo.unknown());
                }

                return;
            }

            pendingItem = audioItem;
            TrackInfoCallback listener = new Radio159948TrackInfoLoadCallback(this, audioItem);

            // Assets are opened as a file descriptor under the playlist folder, or the default
            // folder when there is no playlist. For example, folder
            // "Radio159948/radio_playlist_71" and URI "a.mp3" open
            // "Radio159948/radio_playlist_71/a.mp3". Other tracks are looked up remotely by URI.
            if (audioItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                infoTask = task;

                try {
                    AssetFileDescriptor fd;

                    String name = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : "Radio159948/radio_playlist_71";

                    if (folder != null && !"".equals(folder)) {
                        name = folder + "/" + name;
                    }

                    fd = getAssets().openFd(name);
                    task.execute(fd);

                } catch (IOException e) {

                    // On an open failure the lookup state is cleared, then the streaming error
                    // toast and the dialog removal are posted.
                    e.printStackTrace();

                    infoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                public void run() {
                                    Toast.makeText(Radio159948.this,
                                                   R.string.error_error_streaming_file,
                                                   Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            }
                        );
                    }
                }
            }

            else {
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;

                task.execute(audioItem.uri);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is reread each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bindRequested guard stops a second bind while one is already outstanding; the START
        // intent carries the music stream type.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache bind is attempted again on a later onStart only if this one failed, because
        // cacheBindRequested holds bindService's result.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so registration happens once per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            String action;

            IntentFilter intentFilter = new IntentFilter(getExtPlaylistBroadcastAction(PlaylistManagerReceiver.PlaylistLoaded));

            action = getExtPlaylistBroadcastAction(PlaylistManagerReceiver.PlaylistNotLoaded);
            intentFilter.addAction(action);

            action = getExtPlaylistBroadcastAction(PlaylistManagerReceiver.PlaylistSaved);
            intentFilter.addAction(action);

            action = getExtPlaylistBroadcastAction(PlaylistManagerReceiver.PlaylistExpanded);
            intentFilter.addAction(action);

            action = getExtPlaylistBroadcastAction(PlaylistManagerReceiver.Error);
            intentFilter.addAction(action);

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the player service is connected and playing this playlist.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving.
        if (playlistExpandable && !Radio159948_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bind was made, since unbinding a connection that
        // was never bound throws IllegalArgumentException.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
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

        // Clearing the cached views makes later calls look them up again, and a null titleView
        // lets updateNowPlaying rewrite the title on return.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are stored each time the activity pauses.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides the next step: EXPANDED
        // expands again, SAVED reloads with a 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio159948_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED) {
                long minAgeMilliseconds = 86400000L;
                loadPlaylist(minAgeMilliseconds);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // onCreate reads back the same keys. pendingItem is written only when set, so a missing
        // key restores null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is captured from the live dialog only while it is showing. Otherwise
        // the key is absent and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled, the service reference is dropped and the blinker is
        // stopped before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) progressBlinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuShown set, share is forced into the action bar with its icon; otherwise it
        // is removed from the menu.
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

        // The refresh item stays only when needRefresh is set. A spinner requested before the menu
        // existed, recorded in refreshSpinning, starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Without the menu item, refreshSpinning records the request so onCreateOptionsMenu can start
     * the spinner later; the flag also survives recreation.
     */
    private void showRefreshAction()
    {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        refreshSpinning = pending;
    }

    /**
     * Always clears the pending spinner request, even when no menu item exists.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String name;
        Intent intent;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Repeat items are handled only when a playlist exists. Shuffle items change the mode but
        // leave handled false, so super also receives them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
            } break;

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
            } break;

            case R.id.goto_current_track: {
                handled = true;
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;

            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio159948");

                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            } break;

            case R.id.share: {
                // With a service track, the share text is listening_to around the now-playing
                // text, unless that text is empty or no_track, followed by the URI for remote
                // tracks. Otherwise the playlist's current item is formatted. Example: now playing
                // "Song" on a remote track gives listening_to("Song") plus a space and the URI.
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }

                // An empty message falls back to "listening to" followed by the app name.
                if (msg.length() == 0) {
                    name = AppUtils.getAppName(this, appNameRes);
                    msg = getString(R.string.listening_to, name);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
            } break;
        }

        // Items this method did not mark handled go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
