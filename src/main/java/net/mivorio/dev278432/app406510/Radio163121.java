/*
 * Runs the radio playlist screen. It gets a Playlist in one of two ways: built at once from
 * resource arrays, or loaded and expanded by the Radio163121_PlaylistManager service. It shows the
 * list in a RecyclerView through PlaylistAdapter and drives playback through a bound AudioService.
 * Commands go out as explicit service intents (play, pause, stop, load, expand, save, download,
 * set ringtone), and results come back through local broadcasts handled by the inner receivers and
 * through the two ServiceConnection callbacks. The playlist field is the shared state: when the
 * service's list matches it, isPlaybackActive is true, the activity may adopt the service's own
 * list object, and only then do audio broadcasts touch the controls. onStart binds both services
 * and registers the receivers and onStop undoes all of it, while auto play waits for whichever of
 * refreshList or onServiceConnected first has both a playlist and a service.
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
import android.text.format.DateUtils;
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
 * The activity is its own listener for the play, pause and stop buttons and, through
 * PlaylistAdapter, for row taps and row context menus; refreshList passes it to the adapter in all
 * three roles.
 */
public class Radio163121 extends MivorioActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart on the LocalBroadcastManager for the five audio service actions and
     * unregistered in onStop, so it only runs while the activity is started; local broadcasts
     * arrive on the main thread, so it updates views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every audio broadcast is dropped unless the service is playing a list that matches
            // this activity's playlist, so events about some other list never move this screen's
            // seek bar, title or buttons.
            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
                // constant name, so senders of STATE_CHANGED have to include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, and this is the only place it is looked up
                        // again, so the Stopped case is what restores the reference after a
                        // restart.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blank track title unless it's "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing is treated as playing for the buttons, so pause is shown while
                        // the track loads; the time and seek bar start again from 0:00 for the new
                        // track.
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink through the Blinker; every other
                        // state stops it and forces the time visible, because the blinker can stop
                        // in its invisible phase.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        // updateNowPlaying also re-reads the position and, while the service
                        // plays, posts progressTicker, which keeps the time moving between
                        // POSITION_CHANGED broadcasts.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // After any state change all rows are rebound, so the adapter can redraw whichever
                // row shows the current or playing track; recyclerView is set in onCreate before
                // any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // One SEEK_POSITION value feeds both the seek bar progress and TimeFormatter, so
                // the bar and the time text always show the same position; a missing extra reads
                // as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty title becomes the no_track string. A real title is blanked when
                // the service is stopped and the screen already shows something other than
                // no_track; for example, stopped with "Song A" showing, a new title gives "".
                String newTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    // If stopped and we have a track title, display a blank rather than "No track"
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }

                }
                setTrackTitle(newTitle);
            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; the message replaces the track title,
                // and an ERROR without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Receives the replies of Radio163121_PlaylistManager to the LOAD, EXPAND and SAVE intents
     * sent by loadPlaylist, refreshPlaylist and savePlaylist; it is registered in onStart and
     * unregistered in onStop like the audio receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resync has to be worked out before the playlist field is replaced below, because
                // matches compares the service list with the old activity list; it is true when
                // the service has no list or is on the old one.
                boolean resync = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    resync = true;
                }

                // Get current settings
                Playlist.RepeatMode displayRepeatMode = getRepeatMode();
                // getPlaylistMode falls back to the current playlist's shuffle mode when no
                // preference is stored, so both modes are read before the field is replaced and
                // then copied onto the loaded list; this keeps the user's choices over whatever
                // the loaded list carries.
                Playlist.ShuffleMode displayPlaylistMode = getPlaylistMode();

                // See if new playlist found in cache
                Playlist newPlaylist = Radio163121_PlaylistManager.getCurrentPlaylist();
                // The manager hands the list over through a static holder, not through the intent;
                // a null holder leaves the current list, adapter and service untouched.
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = displayRepeatMode;
                    playlist.shuffleMode = displayPlaylistMode;

                    // The service gets the new list first, so when refreshList checks for pending
                    // auto play it compares against the list the service now holds.
                    syncServicePlaylist(playlist);

                    // refreshList swaps the list into the adapter, scrolls back to the saved row
                    // and may start auto play; savePlaylist then puts this list back into the
                    // holder and starts a SAVE.
                    refreshList();
                    // Save playlist to disk
                    savePlaylist();

                    // resync can only be true when audioService was non-null at the check above,
                    // so these calls do not need their own null test.
                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updateNowPlaying();
                    // The blinker is started from the service's current state, as the Paused
                    // broadcast would start it, because the list was replaced while the service
                    // may already sit paused on it.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable is loaded, the list is expanded again from the resource
                // arrays; refreshPlaylist also shows the refresh progress on the options menu.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving, since the EXPAND intent
                // already asks the manager to save with SAVE_AFTER_EXPANDING, and without
                // updateNowPlaying; the refresh progress is hidden even when no list came back.
                boolean resync = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    resync = true;
                }

                // Get current settings
                Playlist.RepeatMode displayRepeatMode = getRepeatMode();
                Playlist.ShuffleMode displayPlaylistMode = getPlaylistMode();

                // See if new playlist found in cache
                Playlist newPlaylist = Radio163121_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = displayRepeatMode;
                    playlist.shuffleMode = displayPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (resync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }

                hideRefreshAction();
            } else if (!"net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant and valueOf throws on any other name; of
                // all statuses only ERROR_EXPANDING changes the screen, by hiding the refresh
                // progress.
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

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service nothing happens here; the list then reaches the service in
        // onServiceConnected, which either gives it this list or adopts the service's matching
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // A service without a list gets the new one directly, with no index carried over and
            // the new list's playbackState left as it was.
            if (playerPlaylist != null) {
                Playlist.prepare();
                // In both receiver paths the playlist field already holds newPlaylist. When the
                // service list is not equal to it and does not match it either, the method
                // returns, and the service keeps its own list. In all other cases the new list's
                // playbackState is copied from the service, so saveListPosition records the real
                // state.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is only trusted when its item there is the same
                    // as the service's current item. Otherwise the current item is looked up in
                    // the new list, first as an item and then by URI. Example: the service plays
                    // URI U, which sat at index 3 of the old list; if the new list has U at 4,
                    // index 4 is chosen.
                    int currentIndex = playerPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to matching by URL
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Set current item
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // isValidIndex rejects -1 and positions outside the new list, so an item
                        // that was not found leaves the new list's own current index in place.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Save state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update playlist
            audioService.setPlaylist(newPlaylist);
            // Reached whenever the service is bound and newPlaylist is non-null, unless the
            // no-match return above was taken; every hand-over also pins the player type to the
            // music stream.
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Builds "radio_event" by lower-casing "Radio" and adding "_event".
     */
    private static String analyticsEventName() {
        String name = "Radio".toLowerCase();
        return name + "_event";
    }

    private static boolean enabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The request type and track index are kept in fields because the permission answer arrives
     * later in onRequestPermissionsResult. The request type is also used as the permission request
     * code, so the values 1 to 3 stay the same through the whole round trip.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog sends the real request only after OK; Cancel, any other
                // button and a cancelled dialog reset both pending fields to -1, so a later result
                // does nothing for this track.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio163121.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Radio163121.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Already permitted
            switch (requestType) {
                // With the permission already granted, the three request codes map to the
                // ringtone, notification and alarm types, and any other code does nothing; the
                // pending fields are cleared in both cases.
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel, and callers tell them apart by BUTTON_POSITIVE
     * or BUTTON_NEGATIVE in `which`; the cancel listener covers back presses and taps outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the ones sent by requestStoragePermission. The track index comes
     * from pendingTrackIndex, not from the result. An empty grantResults array means the request
     * was interrupted, and nothing is set then.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes that were passed to
        // super, so a stale index can't be reused by a later request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used on API 23 and later when Settings.System.canWrite is false. OK opens the system
     * write-settings screen, and on return onActivityResult checks again and continues to
     * requestStoragePermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the write-settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * resultCode is not used; the permission is read again with canWriteSettings. The chain goes
     * on only when both pending values are still set, and otherwise a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch colour: the controls keep their background, and applyToolbarTheme(-1)
     * falls back to the theme's toolbar text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int theColor, int bgColor) {

        if (theColor != -1) {
            toolbarColor = theColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bgColor);
    }

    /**
     * Before API 23 (M) the system settings permission is granted at install, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * manager it returns true. The result hides the ringtone menu entry and blocks setting a
     * ringtone in setAsRingtone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while the track info dialog is meant to be visible; it is saved in the instance state,
     * and prepareTrackInfoDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction work on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress that was asked for before the menu existed, so
     * onCreateOptionsMenu can show it once the item is there; it survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable lists
     * in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list is built by Radio163121_PlaylistManager instead of directly from resources;
     * onRestart and onStop reload or save only when it is set.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; the share actions use it to put
     * the application name into the fallback text.
     */
    int themeIndex = -1;

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * A permission chain in progress keeps its request type (1 to 3) and track index here; -1 in
     * either field means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * URI of the last live stream whose info lookup gave no data. hasNewHtml compares against it,
     * so the same stream is not asked again. It is volatile because lookup callbacks may set it
     * off the main thread, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The lookup now running, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable, so when the managed
     * progress dialog is restored, onPrepareDialog can start the lookup again.
     */
    AudioItem pendingItem;

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    private int themeColor = -0x20000001;
    private int accentColor = -0x20000001;

    private int toolbarColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries in onCreateContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * True only on a fresh start that did not come from the notification. It is cleared once
     * refreshList or onServiceConnected has run it, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    /**
     * Phase of the blink; the Blinker runnable flips it on every run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor, so it is bound to the thread building the
     * activity, the main thread; lookup callbacks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Index taken from the "AutoPlayTrack" extra on a fresh start only, so a rotation does not
     * play it again; -1 means none, and it is reset after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * The text shown by the track info dialog. These fields are set before showDialog and written
     * to and read from the saved state, so the dialog comes back with the same content after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; each newly shown info starts at 0, and
     * prepareTrackInfoDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Mirror of the track title text; it is kept even when the view is missing, compared against
     * no_track by the receivers, and saved for recreation.
     */
    private String statusText;

    /**
     * Each run flips timeCurrentView between visible and invisible, so repeated runs make the
     * paused time blink. Code that stops the blinker sets the view visible again, because it may
     * stop in the invisible phase.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // With a seek bar, the tick is posted on it; without one, it is posted on the time
            // view. A -1 position shows 0:00. It posts again only while the service reports
            // playing, so pausing or stopping ends the loop after one more tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Removing first keeps this path from adding a second pending tick on the time
                    // view.
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }

        }
    };

    /**
     * The text is stored in statusText even when the view can't be found, so it is saved and
     * restored. The view is looked up lazily because onStop and playTrack set it to null.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup, so the receivers, the ticker and updateNowPlaying can call this before or after
     * the view has been found.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A null view is ignored; otherwise the view id chooses the action, and each service action is
     * sent as an explicit intent to the running service's own class.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play first gives the service this activity's list, then starts it with the list's
        // current index, or 0 when there is no list, so the track chosen with prev and next while
        // stopped is the one that starts.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Play", "Radio163121");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, prev is passed on to it; otherwise only the local
            // current index moves and the rows are redrawn, so the next Play starts from there.
            // With no list, a toast is shown.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle
            Playlist.ShuffleMode mode = getPlaylistMode();
            // The mode comes from getPlaylistMode, so a stored preference wins over the list's
            // field; SEQUENTIAL turns shuffle on, and any other value turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle Repeat Mode
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Unlike shuffle it reads
            // the list's field, not the preference; with no list or a null mode it counts as OFF,
            // so the first tap gives ONE_TRACK.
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
                default:
                    break;
            }
        }
    }

    /**
     * -1 means the colour is taken from the text colour of the themed toolbar context; when the
     * theme has no toolbar_theme attribute as well, themeColor keeps its previous value.
     */
    private void applyToolbarTheme(int theColor) {
        if (theColor == -1) {
            int default_toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (default_toolbar_theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, default_toolbar_theme));
            }
        }
        else {
            themeColor = theColor;
        }

        accentColor = themeColor;

        // The accent colour is worked out from the toolbar theme with themeColor as input, and
        // falls back to themeColor when the attribute is missing.
        int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context baseColor = ThemeUtils.getThemedContext(this, toolbar_theme);
            accentColor = ThemeUtils.getAccentColor(baseColor, themeColor);
        }

        // Change the button and text colors
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the colour over the icon's own shape, so the glyph is tinted and its
            // transparent parts stay transparent.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The single test the receivers, updateNowPlaying and the button logic use for whether the
     * service is playing this activity's list: the service must be bound, a list must exist, and
     * the list must match the service's list.
     */
    private boolean isPlaybackActive() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.matches(serviceList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the mode on the service, on the activity list and in the audio preferences, where
     * getRepeatMode reads it back. commit writes at once. A null or empty message shows no toast,
     * which is how the menu entries stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name, which is the form getRepeatMode's valueOf
                // expects.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The mode is written into the service's list object directly. When onServiceConnected has
     * made the activity adopt that object, both writes land on the same list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Id of the managed dialog shown while track info is fetched; DIALOG_TRACK_INFO, declared with
     * onCreateDialog, is 2.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * The stored preference comes first; without one, the current list's mode is used, then the
     * service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws when the stored text is not a ShuffleMode constant name;
            // setShuffleMode only ever stores constant names.
            result = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Reads only the preference and defaults to OFF; it never looks at the list or the service.
     * The PlaylistManagerReceiver copies this value onto each new list.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, the value saveListPosition writes,
     * and scrolls so that row is visible; it defaults to the top.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last stream whose lookup failed. Example: with
     * lastBadHtml "u1", a request for "u1" gives false and the dialog opens with unknown info,
     * while "u2" gives true and a fetch starts.
     */
    private boolean hasNewHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is turned into a path by the
     * service and checked on disk. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String cachePath) {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getCachedPath(cachePath)).exists();
    }

    /**
     * The lookup state is cleared first, so the progress dialog's cancel no longer finds a task.
     * The dialog work is posted to uiHandler, so the StreamInfoTask callback can call this from
     * any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String metaInfo;
                    // The title and listener figures are used only for real stream data; a null
                    // info or the StreamInfo.unknown() instance falls back to the plain item title
                    // with no stream section.
                    if (info != null && info != StreamInfo.unknown()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Jazz" and song title "Tune" give "Jazz", a blank
                        // line, then "Tune", using the system line separator; an empty song title
                        // leaves just "Jazz".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Any non-zero status counts as online.
                        int onlineStatus = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String onlineText = getString(onlineStatus);
                        String currentText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String spacing = newLine;
                        metaInfo = onlineText + spacing
                                + currentText + spacing
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + spacing
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + spacing
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metaInfo = "";
                    }
                    trackInfoShoutcast = metaInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    Radio163121.this.showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view through prepareTrackInfoDialog only while it is true.
                    Radio163121.this.showDialog(Radio163121.DIALOG_TRACK_INFO);

                    // A failed stream is remembered, so hasNewHtml skips fetching it again next
                    // time.
                    if (info == null || info == StreamInfo.unknown()) {
                        lastBadHtml = item.uri;
                    }

                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and only has its text replaced afterwards.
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
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play is shown and pause hidden when either the caller says not playing or the service is
        // not on this list; for example, isPlaying true with the service on another list still
        // shows play. Exactly one of the two buttons is visible when both exist.
        boolean isServiceStopped = !isPlaying || !isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServiceStopped) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServiceStopped) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * These values are also the context menu group ids 1 to 3, which onContextItemSelected passes
     * on directly as the request type.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;

    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;


    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions such as -1 are ignored, so only real rows start playback.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio163121");
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // The context menu item id carries the track index, and the group id carries the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes them.
        // An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                contextMenu.setHeaderTitle(title);
                // Group 6: track info
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, matching the check
            // setAsRingtone repeats later.
            if (ringtoneAllowed) {
                if (isTelephonyAvailable()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts keep the service and manager events inside this app; the same manager
        // instance registers and unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio163121_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it declares rather than taking
            // one from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Retrieve playlist button references
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout has to contain the recycler, because it is used here and in several other
        // methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it can skip a full layout pass on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // Check if we're returning
        if (savedInstanceState != null) {
            // A dialog that was showing or a lookup still pending counts as track info in
            // progress, which changes the max age given to loadPlaylist below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The key has to match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed back to the view at once, before any service or playlist
            // data arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Need to do this so we know state of refresh when menu is invalidated and recreated
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            // autoPlayOnLoad is set right after this from the same two facts: a fresh start, not
            // launched from the notification.
            fromNotification = incomingIntent.getBooleanExtra("fromNotification", false);
        }

        // Only auto play on a fresh start that did not come from the notification
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no new load is started and the running one reports
        // through the broadcast receiver; otherwise the list is either expanded through the
        // manager or built here.
        boolean alreadyLoading = Radio163121_PlaylistManager.isLoading(this);
        if (!alreadyLoading) {

            // isExpandable decides from the track types and files arrays whether the list has to
            // go through the manager, or can be built at once from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio163121_track_types,
                    R.array.Radio163121_track_files);

            if (playlistExpandable) {
                final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
                // One day is 86,400,000 ms. With track info showing or pending, 0 is passed
                // instead of a day.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE : 0;

                // Refresh the list asynchronously
                // Broadcast event will restore from cache
                needRefreshAction = true;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that needs no expansion is built on the spot from the four resource
                // arrays, with repeat OFF and the id set to the class name, the same id
                // refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio163121/radio_playlist_121";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Radio163121_track_files,
                        R.array.Radio163121_track_titles,
                        R.array.Radio163121_track_descriptions,
                        R.array.Radio163121_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();

                refreshList();
            }
        }
        else {

            // On a fresh start during a running load the list is assumed expandable, so the
            // refresh item stays in the menu until the load reports.
            if (savedInstanceState == null) {
                // Assume playlist is expandable for first pass
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio163121_track_types,
                        R.array.Radio163121_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio163121_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream, the stream every playback intent
        // asks for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default colours are applied now; onToolbarSwatchReady can replace them when a swatch
        // colour arrives.
        applyToolbarTheme(-1);

    }

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Creates the managed dialogs. The track info view is inflated anew each time the dialog is
     * created and only filled in onPrepareDialog; OK and cancel just clear showingTrackInfo, so
     * the info fields stay for the saved state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Don't remove the track info
                                // Just mark it as hidden
                                Radio163121.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio163121.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            // The progress dialog can be cancelled. Cancelling stops a running lookup, clears its
            // state and removes the dialog, so the next showDialog builds a fresh one and
            // onPrepareDialog starts a new lookup.
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it. */
    void prepareTrackInfoDialog() {
            // Does nothing unless the dialog is marked showing and its view exists. Each of the
            // five sections shows its heading, divider and text only when the text is non-empty,
            // and an empty title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view has been laid out, when
                        // scrollTo has content to move over; it is restored only when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * DIALOG_PROGRESS starts a lookup for pendingItem each time the dialog is prepared, and a
     * restored dialog goes through here too. Live streams use StreamInfoTask unless they failed
     * before, assets use AssetInfoTask on a file descriptor, and other items use RemoteInfoTask;
     * with no item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    if (hasNewHtml(html)) {
                        // pendingItem is assigned again so that a save during the lookup still
                        // carries the item into the restored dialog.
                        pendingItem = item;

                        // Fetch the stream metadata for this individual item
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(html);
                    } else {
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else {

                    pendingItem = item;

                    // Null track info is allowed and gives null fields. The lookup state is
                    // cleared before posting, and the title falls back to the item's own title;
                    // files have no stream section, so it is set empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            final String title = (trackInfo != null) ? trackInfo.title : null;
                            final String artist = (trackInfo != null) ? trackInfo.artist : null;
                            final String album = (trackInfo != null) ? trackInfo.album : null;
                            final String year = (trackInfo != null) ? trackInfo.year : null;
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        Radio163121.this.showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String url = item.uri;
                            // Example: folder "Radio163121/radio_playlist_121" with URI "a.mp3"
                            // opens "Radio163121/radio_playlist_121/a.mp3"; an empty folder opens
                            // "a.mp3" alone. With no playlist, the screen's default folder is
                            // used.
                            String folder = playlist != null ? playlist.folder : "Radio163121/radio_playlist_121";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor; the lookup is then dropped and the progress dialog
                            // removed on the UI thread.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }

        }
    }

    /**
     * Builds the share text for an item. Title "T" with artist "A" and year "Y" gives "T (A, Y)";
     * with album "B" alone it gives "T (B)"; with no metadata it gives "T". A web URL is appended
     * after a space. An item without a title shows only its URL. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String formatNowPlaying(AudioItem radioItem) {
        String nowPlaying = "";
        if (radioItem != null) {
            String name = radioItem.title;
            if (name != null && name.length() > 0) {

                String artist = radioItem.artist;
                String album = radioItem.album;
                String year = radioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Further cases: artist with album and year gives "T (A, B, Y)", and year alone
                // gives "T (Y)". The parentheses are added only when at least one field is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = name + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            metadata += year;
                        }
                    }
                    metadata += ")";
                    nowPlaying = metadata;
                }
                else {
                    nowPlaying = name;
                }

                if (radioItem.isRemote()) {
                    // Append the URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += radioItem.uri;
                }
            }
            else {
                String url = radioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = radioItem.uri;
                }
            }
        }
        // Example: a remote item titled "T" with artist "A" and URI U becomes listening_to filled
        // with "T (A) U"; an item with neither title nor URI gives "".
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when sharing is shown, and
        // removed from the menu when it is not.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Important: Set show as action to always
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the menu keeps the refresh item, and any progress that
        // was deferred is shown now that the item exists.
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
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * deferred through startProgressWhenReady, which also survives recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Menu not created yet; show the progress once it is
            startProgressWhenReady = true;
        }

    }

    /**
     * Clearing the deferral too means that recreating the menu later does not expand the item
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for items handled here; anything else, including the shuffle entries, goes on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // Sharing prefers the service: its now-playing text, unless it is no_track, plus
                // the URI of a remote item. Otherwise the list's current item goes through
                // formatNowPlaying, and an empty result falls back to listening_to with the
                // application name.
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText = shareBody.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) : shareBody;

                Intent sharePlaylistIntent = new Intent(Intent.ACTION_SEND);
                sharePlaylistIntent.setType("text/plain");
                sharePlaylistIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharePlaylistIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The row position is saved before refreshing, so restoreListPosition scrolls back
                // to it when the expanded list arrives.
                saveListPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio163121");
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a list and pass no message, so they change the mode
                // without a toast.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the shuffle entries are passed on to
                // super.onOptionsItemSelected after the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list travels to the manager through the static holder before the SAVE intent starts; the
     * manager writes it to the named JSON file.
     */
    private void savePlaylist() {
        Intent updateIntent = new Intent("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.action.SAVE", null, this, Radio163121_PlaylistManager.class);
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio163121_playlist.json");
        Radio163121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(updateIntent);
    }

    /**
     * Asks the manager to load the saved JSON file within the given age; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.action.LOAD", null, this, Radio163121_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio163121_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void refreshPlaylist() {
        // Start the service to expand the playlist
        Intent updateIntent = new Intent("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163121_PlaylistManager.class);
        // A list made only from the expander's settings goes into the holder; the manager fills it
        // from the four resource array ids, saves it, and replies with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio163121/radio_playlist_121";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio163121_PlaylistManager.setCurrentPlaylist(expander.build());
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163121_track_files);
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163121_track_titles);
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163121_track_descriptions);
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163121_track_types);
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio163121_playlist.json");
        updateIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(updateIntent);

        // The refresh progress is shown until the receiver hides it on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and later only has its list swapped; then the saved
     * scroll is restored. Pending auto play runs only when both a list and a bound service exist,
     * and otherwise onServiceConnected runs it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Link to a data set
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio163121
                    )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start any pending auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays, a paused one plays
                // only when it holds a different list, and a playing one is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, track 0 plays only on a fresh, non-notification
                // start, and autoPlayOnLoad is cleared after the check, so later refreshes never
                // start playback.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only when not
     * already done, so a repeated onStart does not bind or register twice. updateNowPlaying runs
     * with whatever service reference is held, and onServiceConnected runs it again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and the player type extra go with the bind, and the same intent
            // shape is used when playTrack binds again.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);

            // Set desired player type
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether the bind was accepted, and onStop unbinds the cache only
        // when it was.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to receive events from the audio service
        if (audioReceiver == null) {
            // Only the audio actions handled by AudioServiceReceiver are registered; the receiver
            // field is set to null in onStop, so each start registers a fresh receiver.
            IntentFilter i = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            i.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            i.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            i.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, i);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            i.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }

        // Register a broadcast receiver to receive events from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("net.mivorio.dev278432.app406510.Radio163121.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        updateNowPlaying();
    }

    /**
     * Expandable lists are brought up to date after coming back: an EXPANDED status expands again,
     * a SAVED status loads the file if it is less than a day old, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio163121_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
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

    /**
     * The row position is saved on every pause, so restoreListPosition finds it after a rotation
     * or a return.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // Save the first visible list position and the playback state
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as the top row.
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        // The list's playback state and current index are stored with the scroll;
                        // name() needs a non-null playbackState, which syncServicePlaylist copies
                        // from the service.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, shows the time again, unregisters the receivers and drops cached
     * views, so onStart and the lazy lookups start from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio163121_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending is allowed, which is why serviceBinding
            // alone is enough to unbind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Unregister broadcast receivers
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

        // These views are looked up again on demand; the null title view also makes the next
        // updateNowPlaying write the service's title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialog work for a destroyed
        // activity; audioService is dropped with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved, so onCreate knows track info is in progress and the
        // restored progress dialog fetches it again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // key is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All keys written here are the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Need to do this so we know state of refresh when menu is invalidated and recreated
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when the player connection arrives and cleared only in onDestroy; onServiceDisconnected
     * leaves the reference in place.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Gets the service instance through the binder's serviceRef. updateNowPlaying and the
            // blinker then catch up with a service that was already running before the bind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // If the audio service was already running
            // Retrieve our state manually now that it has been started

            updateNowPlaying();

            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one gets this activity's list, with its own
                // auto play turned off, so the bind alone starts nothing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A matching service list is adopted as the activity's own object, so index,
                    // shuffle and state changes made by either side are seen by both; a list that
                    // doesn't match is left alone and the activity keeps its own.
                    if (playlist.matches(serviceList)) {

                        // The service list matches ours, so share it
                        playlist = serviceList;

                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // If there was a pending request
                // Apply that first
                if (autoPlayTrack >= 0) {
                    // Same rule as in refreshList: stopped always plays, paused plays only on a
                    // different list, playing is left alone. Example: service paused on another
                    // list with autoPlayTrack 2 gives playTrack(2). Both auto play flags are then
                    // cleared, so refreshList won't play again.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                // Otherwise check if we should just play
                else if (autoPlayOnLoad) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }
        // Only serviceBound is cleared; playTrack sees that and binds again the next time a track
        // is played.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The bound cache service; while it is null, the context menu actions start the cache service
     * with intents, and isCachedFilePresent reports false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the bindService result, so onStop unbinds only a bind that was accepted.
     */
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs after each connection made by onStart; from then on isCachedFilePresent,
            // CacheSyncTask and the direct cache calls in the context menu can use the service.
            // switchCurrentFile is always called before loadFileIfAvailable.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch to cache for this activity
            audioCacheService.switchCurrentFile("audio_cache.dat");

            audioCacheService.loadFileIfAvailable("Radio163121_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache session is dropped with the connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Cancelled and set to null in onStop; the worker loop checks isCancelled after each item, so
     * a cancel stops it partway through the list.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * owner has to be set before execute, since doInBackground reads the activity's playlist
         * and services through it without a null check.
         */
        Radio163121 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly; with no list or no
            // bound cache service it returns false and changes nothing.
            Playlist list = owner.playlist;

            boolean modified = false;
            if (list != null && owner.audioCacheService != null) {

                // Queued items start downloading only when NetworkState allows it, and then only
                // items that can be downloaded and are not live streams.
                boolean autoDownloadQueued = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // so no row counts as current and any row left in PLAYING or STREAMING is set
                    // back to STOPPED.
                    boolean isActivityPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());

                    // Get currently playing item
                    AudioItem currentItem = isActivityPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only tracked URIs are reconciled. A cached flag whose file is gone
                            // loses the flag. A DOWNLOADED item without the flag gets it when its
                            // file exists, and otherwise goes back to NONE. Each such change marks
                            // the list modified.
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // Unflag unavailable downloads
                                if (cacheItem.cached) {
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued item only starts its download here; the PLAYING and
                                // STREAMING reset is skipped for it in the same pass.
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                // Clear playing states of items that are no longer current
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivityPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row's state is rewritten from the live player: playing
                            // and streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED; a stopped player leaves this row unchanged through continue.
                            if (isActivityPlaylist && isCurrentItem) {
                                // Get current state
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, state);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Just update flags
                    int count = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // The same flag rules as above, written with continue: a cached item
                            // whose file exists and an uncached item not in DOWNLOADED state leave
                            // modified unchanged.
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // Unflag unavailable downloads
                                if (cacheItem.cached) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // modified is boxed into the Boolean that onPostExecute casts back.
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // Runs on the main thread; rows are redrawn only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this list. The title is written only when the
        // title view reference has been dropped, while the time and buttons are refreshed on every
        // call.
        if (audioService != null && isPlaybackActive()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    String currentTrackText = audioService.getNowPlayingText();
                    setTrackTitle(currentTrackText);
                }
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known and shows 0:00.
                String timeText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(timeText);

                // The ticker is started only while the service is playing, and it stops itself
                // once playback ends.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }

            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set in onCreateContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6: track info
        if (groupId == 6) {
            // Track info only records the item and shows the cancellable progress dialog; the
            // lookup itself starts in onPrepareDialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);  // Is cancellable
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone
            case 1:
                // Groups 1 to 3 pass their group id as the request type, matching the
                // PERMISSION_REQUEST constants. On API 23 and later the write-settings grant comes
                // first, and the storage permission then follows from onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                }
                break;

            // Notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;

            // Alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {

                            // Same text as the options-menu share of a stopped list; a track with
                            // no title or URI falls back to the application name.
                            String shareBody = formatNowPlaying(track);

                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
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

            // Download, then play
            case 11:
                // Builds a PLAY intent for the track with the list id, the manager's action
                // prefix, the title, and a PendingIntent that loads the saved playlist file, so
                // playback can start from a fresh list. The cache service fires it when the
                // download finishes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String requestedTitle = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio163121_PlaylistManager.getActionPrefix());

                        if (requestedTitle != null && !requestedTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", requestedTitle);
                        }

                        Intent loadListIntent = Radio163121_PlaylistManager.createLoadIntent(this, "Radio163121_playlist.json");
                        // The play and load PendingIntents each get their own RequestCodes.next()
                        // call; PendingIntent.getService with an equal intent and request code
                        // would reuse an existing PendingIntent.
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadListIntent, 0));

                        // Create a pending intent for this intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is asked directly; otherwise the cache service
                            // is started with the DOWNLOAD action, carrying the URI, AUTOPLAY true
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Launch the service
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio163121");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A download without play: through the bound service when there is one, or
                        // with a DOWNLOAD intent whose AUTOPLAY extra is false.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio163121");
                break;

            // Pause
            case 16:
                // Pause and stop act only when the service is on this list and the chosen row is
                // its current index, so they never touch a different track or list.
                if (audioService != null && playlist != null) {
                    // Only if this is the proper playlist and the current item
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    // Only if this is the proper playlist and the current item
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset progress
            case 18:
                // Resetting the current row stops playback first and then clears its stored
                // progress; any other row only has its progress cleared, and that needs a bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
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

            // Delete downloaded file
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes through the bound service, or else starts the cache
                        // service with the DELETE action and the item's URI.
                        if (audioCacheService == null) {
                            // Launch the service
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every group handled above returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // The checks run in order: mounted storage, a list, a valid index with an item, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and
        // stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the list's folder and the type; it
                    // reports back through the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int selectedIndex) {

        // The index is set on the list before the item is read from the adapter, so the service
        // receives a list that already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(selectedIndex);
        }

        // Without an adapter item or a service, only the list's index changes. Otherwise the
        // service gets this list with its auto play off and is told to play the chosen index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // Dropping the view reference makes the next updateNowPlaying write the new track's
            // title.
            trackTitleView = null;

            // If not bound
            if (!serviceBound) {
                // Flag for receipt
                serviceBinding = true;
                // After a disconnect, the service is bound again with the same play intent;
                // onServiceConnected then syncs the list and the controls, which is why
                // updateNowPlaying is skipped here.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Otherwise just re-sync
            updateNowPlaying();
        }

    }

}
