/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with cache state from a bound AudioCacheService and playlist files handled by
 * Radio210762_PlaylistManager. onCreate either builds the playlist straight from resource arrays
 * or asks the manager to load or expand it, and the manager answers with local broadcasts that
 * replace the playlist field, line it up with the service's list and redraw the rows. onStart
 * binds both services and registers three receivers, and onStop undoes all of that, so broadcasts
 * reach this activity only between those two calls. Buttons and menus send action intents to the
 * service, whose state, position and title broadcasts update the controls. Setting a track as
 * ringtone, notification or alarm first passes the write-settings and storage-permission steps,
 * which keep the pending action in pendingRequestCode and pendingItemIndex. Track info runs as a
 * progress dialog, then a background lookup, then the info dialog.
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

public class Radio210762 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Set only in playerConnection.onServiceConnected from the binder's service reference and
     * cleared in onDestroy; it stays null until the first bind completes, so nearly every caller
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId before anything
     * reads it.
     */
    int appNameResId = -1;
    /**
     * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar; it is left unchanged when the swatch is -1.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These four flags gate both the entries that onCreateContextMenu adds and the actions in
     * onContextItemSelected. With these starting values only share is allowed, so a row's menu
     * shows just track info and share.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the share action is pinned as an always-visible toolbar icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareVisible = true;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Looked up lazily in the Stopped state handler and reset to null in onStop; while it is null
     * the progress updates only change the time text.
     */
    private SeekBar seekBar = null;
    private ImageButton pauseButton;
    private TextView currentTimeView = null;
    private ImageButton playButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * serviceBinding marks that bindService was requested and serviceBound that the connection
     * arrived. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that is still pending is released as well.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * State of the track info dialog. onSaveInstanceState saves it and onCreate restores it, so
     * the dialog can be filled again after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is non-null only between choosing track info and
     * the result arriving, and it is saved as a Parcelable.
     */
    AudioItem trackInfoItem;
    /**
     * Result of Playlist.isExpandable for this activity's track resources. It selects the
     * load-or-expand path in onCreate, makes onStop save the playlist and makes onRestart reload
     * or expand it.
     */
    private boolean playlistExpandable;
    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and the track index, kept across
     * the permission dialogs and their results. -1 means nothing is pending, and every grant,
     * denial or cancel path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Keeps the refresh menu item and its spinner; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needsRefresh;
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Track index from the EXTRA_AUTO_PLAY_TRACK extra, read only on first creation; -1 means
     * none. It is used once, by onServiceConnected or refreshList, whichever first runs with both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It starts track 0 when
     * the service is stopped or paused on another playlist, and it is cleared after the first
     * check whether or not playback started.
     */
    private boolean autoPlayOnStart;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Runs its checks in order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for the ringtone type only, the device has phone
     * service. Only then does it pass the item, the playlist folder and the type to
     * SetRingtoneService as extras. getRingtoneLabel throws for any type other than the three
     * RingtoneManager types, and callers pass only those.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // The index check turns an out-of-range index, including a cleared pendingItemIndex of
            // -1, into the "could not get selected item" toast instead of an exception.
            if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without phone service cannot take a call ringtone, but notification and
                // alarm sounds still go through.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item is sent as an extra, so it must be Parcelable like the copy stored with
                // putParcelable in onSaveInstanceState.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the storage permission step. The action code 1, 2 or 3 also serves as the permission
     * request code, so onRequestPermissionsResult can map the answer back to an action. For
     * example, a notification request on track 4 without permission and without a rationale stores
     * 2 and 4 and calls requestPermissions with code 2; a grant then leads to setRingtone(4,
     * TYPE_NOTIFICATION).
     */
    private void requestRingtoneSet(final int requestCode, final int itemIndex) {
        // If we don't have permission, ask for it. If we do, apply ringtone.
        // Save the ringtone action parameters in a member variable in case we need to
        // request the permission first.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // Check if we need to show a rationale for requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Prompt the user with a dialog asking for confirmation
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission using the requestCode as the "request code". That value is
                                // used in the onRequestPermissionsResult() method to handle the response.
                                ActivityCompat.requestPermissions(Radio210762.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending action so a later
                                // permission result cannot apply it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A dialog dismissed with back or an outside touch clears the pending
                        // action the same way Cancel does.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // With no rationale needed the system dialog is shown at once; requestCode equals
                // the pendingRequestCode just stored.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Setup ringtone
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The ringtone was handed to the service synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Applies the action to pendingItemIndex saved before the request. An empty grantResults
     * array, as with an interrupted request, applies nothing. The pending fields are cleared for
     * every request code, including unrelated codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which replaces the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 or 24×60×60×1000 =
     * 86,400,000 ms, and onRestart passes the same one-day value.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.action.LOAD",
                null,
                this,
                Radio210762_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button code; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio210762_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One file name shared by the load, save and expand requests to the manager, so all of them
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio210762_playlist.json";

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * The cast assumes refreshList installed a PlaylistAdapter; this returns null before the first
     * refreshList call.
     */
    private PlaylistAdapter getPlaylistAdapter() {
        return (PlaylistAdapter)recyclerView.getAdapter();
    }

    /**
     * Inflates the options menu, then either pins share or removes it, and keeps refresh only when
     * needsRefresh is set. A spinner requested before the menu existed (progressPending) is
     * started here. The menu then goes to the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needsRefresh) {
            // refreshMenuItem is captured here so showRefreshSpinner and hideRefreshSpinner can
            // expand and collapse its action view later; without refresh it is nulled so they fall
            // back to the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * If the refresh item isn't created yet, progressPending records the request and
     * onCreateOptionsMenu replays it. For example, onCreate can call expandPlaylist before the
     * menu is inflated; the flag is then true and the spinner starts when the menu appears.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even with no menu item, so a spinner requested earlier is not started
     * after the work has ended.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Each handled case sets handled so super is skipped. The shuffle cases leave it false, so
     * those items also reach super.onOptionsItemSelected after the order is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // save scroll position
                saveListState();
                // restart the expander (it will be sent a new playlist to expand)
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio210762");
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This case always shows the "no current track" toast, whatever the player state.
                String noTrack = getString(R.string.no_current_track);
                Toast.makeText(this, noTrack, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat cases act only with a playlist, and they count as handled only then;
                // without one the item passes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // The message is built in display order. With a service track it is listening_to
                // over the now-playing text plus the item's uri when the item is remote; otherwise
                // it is describeNowPlaying of the playlist's current item; if both are empty it
                // names the app. For example, text "Jazz FM" on a remote item u gives the
                // formatted string, a space and u.
                String shareMessage = "";
                // Put now playing title in the sharing text in the same order as it's displayed
                // in the UI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // The space is added only when text already exists, so a remote item with
                        // no usable title shares the bare uri.
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = describeNowPlaying(currentItem);
                    }
                }

                if (shareMessage.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameResId);
                    String message = getString(R.string.listening_to, appName);
                    shareMessage = message;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Uses the service's own stop action and class, so the stop goes to the
                    // running instance; the UI updates later from the Stopped broadcast.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The activity's current list. It is replaced on PLAYLIST_LOADED or PLAYLIST_EXPANDED or built
     * directly in onCreate, and onServiceConnected can make it the same object the service holds,
     * in which case mode changes here also change the service's list.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested holds bindService's return value; onStop unbinds only when it is true,
     * and cacheBound follows the actual connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * On connect it takes the service out of the binder, switches it to "audio_cache.dat" and then
     * loads CACHE_FILENAME if that file exists; this order runs on every reconnect. Disconnecting
     * only clears the flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Sets the playlist's current index, takes the item from the adapter and, when the service is
     * connected, hands it the playlist and starts its play action with TRACK_INDEX. The index must
     * be valid for the adapter's list; if the adapter has no item or the service isn't connected,
     * nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = getPlaylistAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the title view makes syncPlayerUi read the now-playing text from the
                // service again, since it fetches the title only when that view is null.
                trackTitleView = null;
                // If the service isn't bound yet, the same play intent binds it; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * On connect it either adopts the service's playlist when it matches ours, which keeps the
     * service's current index and state, or pushes ours to a service that has none. It then blinks
     * the time if paused and applies any pending auto-play. refreshList has the same auto-play
     * rules, and whichever runs first with both a playlist and a service consumes the flags.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            // Blink the current time while paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // A service playlist with no items is treated like none, so ours replaces it.
                if (audioService.getPlaylist() != null && audioService.getPlaylist().size() != 0) {
                    // Use service playlist
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = getPlaylistAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Set service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Playback starts only if the service is stopped, or paused on a different
                // playlist. If it is playing anything, or paused on this list, it is left alone.
                // For example, when the service is paused on this list and autoPlayOnStart is set,
                // no track starts and the flag is cleared.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index takes precedence and clears both flags, so it overrides
                // start-at-track-0.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * onCreate calls this first, so super.onCreate, the broadcast manager and the toolbar title
     * are in place before views are looked up and before onStart registers receivers through
     * localBroadcastManager.
     */
    private void earlyInit(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio210762_activity_title);
    }

    private static final String CACHE_FILENAME = "Radio210762_cache.dat";

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Background pass over the playlist that reconciles each tracked item's cache record with the
     * files on disk and, when a service is connected, with the player. It returns whether any
     * record changed, and onPostExecute redraws the list in that case. The activity field must be
     * set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio210762 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Every file-existence check below is ANDed with this result, so when it is false
                // cached items lose their flag and DOWNLOADED items go back to NONE.
                boolean networkStatus = NetworkState.isStorageAvailable();
                boolean downloadStatus = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // track so isSameAs has something to compare and never matches.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileUri = track.uri;
                            boolean currentItem = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(fileUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileUri);
                                // A flagged item whose file is missing or has no file name loses
                                // its flag.
                                if (item.cached) {
                                    // Check if the file still exists in the file system
                                    boolean flagged = networkStatus && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
                                    if (!flagged) {
                                        // File cache does not have file but the flagged map still has the flag set. Get rid of the flag.
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED item is flagged again if its file
                                    // exists, or reset to NONE if it doesn't; both cases count as
                                    // an update.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check if the file still exists, and if not remove the item from the cache
                                        boolean present = networkStatus && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
                                        if (present) {
                                            // restore/update flagged file
                                            activity.audioCacheService.setItemFlag(fileUri, true);
                                        } else {
                                            // file deleted externally; revert to NONE state.
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream; nothing
                                // here sets updated, since the download reports its own progress.
                                if (downloadStatus && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued download
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a track that is no
                                    // longer current becomes STOPPED, so only one row shows as
                                    // active.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // Reset playing status if this track is not the current one.
                                        if (!playingThisPlaylist || !currentItem) {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // Check for player state changes
                            if (playingThisPlaylist && currentItem) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(fileUri, newState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no download starts and no player
                    // state changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileUri = track.uri;
                            if (activity.audioCacheService.isTracked(fileUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fileUri);
                                if (item.cached) {
                                    // Check if the file still exists in the file system
                                    boolean flagged = networkStatus && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
                                    if (!flagged) {
                                        // File cache does not have file but the flagged map still has the flag set. Get rid of the flag.
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check if the file still exists, and if not remove the item from the cache
                                        boolean present = networkStatus && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
                                        if (present) {
                                            // restore/update flagged file
                                            activity.audioCacheService.setItemFlag(fileUri, true);
                                        } else {
                                            // file deleted externally; revert to NONE state.
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, and a cancelled task never touches the
            // adapter.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not as an extra, so it
     * must be set before the service starts and reads it. The PLAYLIST_SAVED broadcast that
     * follows has an empty handler.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.action.SAVE",
                null,
                this,
                Radio210762_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio210762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code for the system write-settings screen; it differs from the ringtone codes 1 to
     * 3, so onActivityResult can tell them apart.
     */
    private static final int REQUEST_APP_SETTINGS_READ_SETTING = 50;

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * On return from the settings screen it checks canWrite again rather than resultCode. If
     * writing is allowed it continues to requestRingtoneSet, which may still ask for storage
     * permission; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_SETTINGS_READ_SETTING) {
            if (canWriteSettings()) {
                // Both values must still be set; an action cleared by a cancel is not resumed.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the two-step path: write-settings access, then storage permission. On OK it
     * opens this app's write-settings screen and waits for onActivityResult.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        // Save the ringtone action parameters in a member variable so they can be applied
        // once the permission has been granted.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" data uri makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:" + "net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, REQUEST_APP_SETTINGS_READ_SETTING);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Each menu entry uses the row index as its item id and one of the MENU_GROUP values as its
     * group, and onContextItemSelected reads both back. For example, a long-press on row 3 with
     * the default flags adds id 3 in group 6 (track info) and in group 4 (share).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs phone service, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year) link", leaving out empty parts. For example, title
     * "Song", album "A", no artist, year "1999" and a link u gives "Song (A, 1999) u". With no
     * title, the uri alone is used and no link is added. A non-empty result is wrapped in
     * listening_to; otherwise "" is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String sourceText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                boolean hasExtra = hasAlbum || hasArtist || hasYear;
                if (hasExtra) title += " (";
                if (hasAlbum) {
                    title += item.album;
                    if (hasArtist) {
                        title += ", " + item.artist;
                    }
                    if (hasYear) {
                        title += ", " + item.year;
                    }
                } else if (hasArtist) {
                    title += item.artist;
                    if (hasYear) title += ", " + item.year;
                } else if (hasYear) {
                    title += item.year;
                }
                if (hasExtra) title += ")";

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                sourceText = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    sourceText = item.uri;
                }
            }
        }
        String nowListeningTo = sourceText.length() > 0 ? getString(R.string.listening_to, sourceText) : "";
        return nowListeningTo;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateContextMenu.
        int trackIndex = item.getItemId();

        // An item id of -1 doesn't refer to a track. Let the activity handle it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        boolean handled = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 map to the same action codes used by requestRingtoneSet and
            // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm. Without
            // write-settings access the request goes through requestWriteSettings first.
            case MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;

                    // Check for null play list
                    if (playlist != null) {
                        // Check for out of range trackIndex
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Uses the same text format as the toolbar share action, with the
                            // app-name message when the item yields no text.
                            String shareMessage = describeNowPlaying(selectedItem);

                            if (shareMessage.length() == 0) {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                String message = getString(R.string.listening_to, appName);
                                shareMessage = message;
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Only the item is stored and the progress dialog shown; onPrepareDialog
                        // for DIALOG_METADATA starts the actual lookup.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_PLAY_CACHED: {
                handled = true;
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live tracks are downloaded. The play intent is
                    // wrapped in a PendingIntent that the cache service fires when the file is
                    // ready, and it carries a second PendingIntent that reloads this playlist.
                    // Each PendingIntent gets its own RequestCodes.next() code so the two stay
                    // distinct.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download the track first and let the cache service start playback when it's ready
                        int requestCode = RequestCodes.next();
                        Playlist theList = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (theList != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", theList.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio210762_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio210762_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent carries the uri, autoplay and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio210762");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            // Both groups play the row at once and log the same analytics event as a row tap.
            case MENU_GROUP_PLAY_NOW: {
                handled = true;
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio210762");
                break;
            }

            case MENU_GROUP_PAUSE_PLAY: {
                handled = true;
                boolean isPlaying;
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; other rows do nothing.
                    isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP_PLAY: {
                handled = true;
                boolean isPlaying;
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP_DOWNLOAD: {
                handled = true;
                // Cancelling needs a bound cache service; there is no started-service fallback.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        String fileUri = selectedItem.uri;
                        audioCacheService.cancelDownload(fileUri);
                    }
                }
                break;
            }

            case MENU_GROUP_FORCE_DOWNLOAD: {
                handled = true;
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    // The same download rules as PLAY_CACHED, but without autoplay.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_RESET_PROGRESS: {
                // If the row is the service's current track, playback stops before the stored
                // progress is zeroed. Otherwise the progress is zeroed only when the cache service
                // is bound. The list is redrawn whenever either branch ran.
                boolean isPlaying = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());
                    isPlaying = isCurrentTrack && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }

            case MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // When bound the file is deleted directly; otherwise a DELETE intent with
                        // the uri is started.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created with the activity, so it posts to the main thread; track info results are shown
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself 1000 ms later only while the service is
     * playing, so the chain ends on pause or stop. A position of -1 shows "0:00". Without a seek
     * bar it posts through currentTimeView instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        sb.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    } else {
                        sb.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        sb.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing and saved in
     * onSaveInstanceState. The stop handlers compare it with no_track.
     */
    private String statusText;

    /**
     * Ignores every broadcast unless the service is playing this playlist. The state extra is
     * parsed with PlaybackState.valueOf, which throws for a null or unknown name. After any state
     * change the list is redrawn so the row indicators follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop a real title is blanked but the no_track placeholder stays; for
                        // example, "Jazz FM" becomes "".
                        String titleText = statusText;
                        if (titleText != null && !titleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // syncPlayerUi restarts the one-second progress polling; the blinker is
                    // stopped and the time made visible, since it may have stopped in its hidden
                    // phase.
                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // On pause the time keeps its last value and starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // While preparing, the pause button shows, the title comes from the service
                    // and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    // The position extra defaults to 0 when missing.
                    int progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    sb.setProgress(progress);
                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                } else {
                    int value = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(value);
                    setCurrentTime(time);
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. New text that arrives while the
                // player is stopped and a real title is shown is replaced by "", so a stopped
                // player shows no stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String titleText = statusText;
                        if (titleText != null && !titleText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // A player error message takes the place of the track title.
                String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist with the manager's copy,
     * apply the stored modes, line it up with the service and redraw; only a load saves it back.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; a service with no playlist counts as the same.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read before the replacement, because getPlaylistOrder falls back to the current
                // playlist's shuffle mode when none is stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                Playlist loaded = Radio210762_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat mode comes from getRepeatMode on every load, and shuffle comes from
                    // getPlaylistOrder.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    aalignPlaylist(playlist);
                    refreshList();
                    // The loaded list is written back with the modes and current index applied.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

                Playlist expanded = Radio210762_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    aalignPlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshSpinner();
            } else if ("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name that isn't a constant; only
                // ERROR_EXPANDING causes a reaction.
                String playlistState = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (playlistState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's position onto a newly loaded list and then gives that list to the
     * service. Callers assign it to the playlist field first, so isEqualTo compares the service's
     * list with the new one. If they differ and don't match, it returns without touching the
     * service. For example, the service at index 5 on item X, with X at 7 in the new list: the
     * item at 5 isn't X, indexOf gives 7 and the current index becomes 7.
     */
    private void aalignPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int servicePosition = serviceList.getCurrentIndex();
                    AudioItem item;
                    if (!newPlaylist.isValidIndex(servicePosition) || !AudioItem.areSame(newPlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePosition = newPlaylist.indexOf(item);
                            // When the item isn't found as an object, a match by uri is tried; if
                            // that also fails the index is left unchanged.
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The playback state is copied whenever the service has a list, even when no index
                // moved.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Each tick shows or hides the time text and flips textBlinkOn. Handlers that stop it also
     * force the view VISIBLE, since it may stop in the hidden phase.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    private boolean textBlinkOn = false;

    /**
     * Reads listIndex from this activity's own preferences, defaulting to the top row.
     */
    private void restoreScrollPosition() {
        // Restore scroll position
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // Save scroll position
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0. The
            // player state and current track are saved along with it, and commit writes
            // synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter with the radio row layout on the first call and later only swaps the
     * playlist, then scrolls back to the saved row. It then applies the same one-time auto-play
     * rules as onServiceConnected, so whichever runs first with both a playlist and a service
     * consumes them.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio210762));
        } else {
            PlaylistAdapter adapter = getPlaylistAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-start playback when the service is stopped, or paused on another playlist.
            if (autoPlayTrack < 0) {
                if (autoPlayOnStart) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.matches(servicePlaylist);
                    boolean isStopped = audioService.isStopped();
                    boolean isPausedElsewhere = audioService.isPaused() && !sameList;
                    if (isStopped || isPausedElsewhere) {
                        int initialTrack = 0;
                        playTrack(initialTrack);
                    }
                    autoPlayOnStart = false;
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(servicePlaylist);
                boolean isStopped = audioService.isStopped();
                boolean isPausedElsewhere = audioService.isPaused() && !sameList;
                if (isStopped || isPausedElsewhere) {
                    int initialTrack = autoPlayTrack;
                    playTrack(initialTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the stored PLAYLIST_MODE, else the playlist's or the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        if (savedOrder != null) order = Playlist.ShuffleMode.valueOf(savedOrder);
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Unlike shuffle, repeat has no fallback to the playlist or service: with nothing stored it is
     * OFF, and PLAYLIST_LOADED and PLAYLIST_EXPANDED apply it to every new list.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws instead of showing a
     * wrong label.
     */
    private String getRingtoneLabel(int ringtone) {
        int label;
        switch (ringtone) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }
        return getString(label);
    }

    /**
     * MEDIA_MOUNTED means present with read/write access; read-only or removed storage fails this.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info fields, spinner and refresh flags and the status text; onCreate reads
     * the same keys back. The dialog's scroll offset is read from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                int sy = sv.getScrollY();
                trackInfoScrollY = sy;
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the track info dialog from the trackInfo fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void prepareTrackInfoDialog() {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    // Each optional section has a heading, a divider line and a text view, and all
                    // three are hidden together when the field is empty, so no empty heading is
                    // shown.
                    View sv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sv != null) sv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) sv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    sv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sv != null) sv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) sv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    sv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sv != null) sv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) sv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    sv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sv != null) sv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) sv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    sv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sv != null) sv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position after layout
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the ScrollView has laid out its
                                // new text; scrolling at once would clamp against the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sv != null) sv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * For DIALOG_METADATA it chooses the lookup. A live stream uses StreamInfoTask unless its uri
     * equals lastBadHtml, in which case unknown info is shown at once. An asset uses AssetInfoTask
     * on a descriptor from the playlist folder, and anything else uses RemoteInfoTask. Results
     * return through the listener objects, which call back into this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DIALOG_METADATA) {
            // Configure the dialog
            AudioItem trackInfoVerifiedItem = trackInfoItem;
            if (trackInfoVerifiedItem != null) {
                if (trackInfoVerifiedItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoVerifiedItem.uri)) {
                        trackInfoItem = trackInfoVerifiedItem;
                        Radio210762StreamInfoListener listener = new Radio210762StreamInfoListener(this, trackInfoVerifiedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(trackInfoVerifiedItem.uri);
                    } else {
                        StreamInfo error = StreamInfo.unknown();
                        showTrackInfo(trackInfoVerifiedItem, error);
                    }
                } else {
                    trackInfoItem = trackInfoVerifiedItem;
                    Radio210762TrackInfoCallback listener = new Radio210762TrackInfoCallback(this, trackInfoVerifiedItem);
                    if (trackInfoVerifiedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = trackInfoVerifiedItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : PLAYLIST_SOURCE;
                            String fileUri;
                            // An asset path is folder plus "/" plus the uri, for example
                            // "Radio210762/radio_playlist_120/track.mp3"; with no folder the uri
                            // alone is used.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileUri = playlistFolder + "/" + fileName;
                            } else {
                                fileUri = fileName;
                            }
                            AssetFileDescriptor sourceAsset = getAssets().openFd(fileUri);
                            assetTask.execute(sourceAsset);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio210762ShowTrackInfoRunnable(this, trackInfoVerifiedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(trackInfoVerifiedItem.uri);
                    }
                }
            } else {
                // No item to show info for
                if (handler != null) {
                    handler.post(new Radio210762TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The info view is kept in trackInfoView so prepareTrackInfoDialog and onSaveInstanceState can
     * reach it; OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the
     * lookup and removes the dialog, so the next request builds a fresh one.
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
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_METADATA);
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

    /**
     * Play and pause occupy the same place and swap visibility; pause shows only when playing and
     * the service's list is this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause when playing, play when paused or stopped
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) playButton.setVisibility(View.GONE);
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
        } else {
            // Display play button when paused or stopped
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored even if the view can't be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    private TextView trackTitleView;

    /**
     * Acts only while the service plays this playlist. The title is pulled from the service only
     * when trackTitleView is null, which playTrack and onStop arrange. Existing progress callbacks
     * are removed before reposting, so only one one-second polling chain runs.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                // if title not populated yet, get it from the service
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) time = TimeFormatter.format(position);
                else time = "0:00";
                setCurrentTime(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
                    if (currentTimeView != null) currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily; onCreate's theme setup may run before any time is shown.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one loses that value across
     * recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Stream uri that onPrepareDialog won't look up again; it is restored from the saved state and
     * checked through isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared once results are shown.
     */
    TrackInfoTask metadataTask;

    /**
     * A null uri never counts as new, and neither does one equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean newData = (html != null && !html.equals(lastBadHtml));
        return newData;
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the fields and shows the info dialog. With real info and song "Song", title "Station"
     * becomes "Station", two line separators, then "Song". The stream text lists online or offline
     * (status nonzero means online), then listeners, peak, max and bitrate, one per line. Artist,
     * album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio210762.this.removeDialog(DIALOG_METADATA);
                    String trackInfoShoutcast;
                    String trackInfoTitle;
                    // This is a reference comparison with StreamInfo.unknown(), so only that exact
                    // instance counts as empty.
                    if (info != null && info != StreamInfo.unknown()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + line + line + info.getSongTitle();
                        else trackInfoTitle = item.title;
                        StringBuilder scDetails;
                        int titleId = R.string.metadata_status_offline;
                        if (info.status != 0) titleId = R.string.metadata_status_online;
                        String status = getString(titleId);
                        scDetails = new StringBuilder(status);
                        scDetails.append(line);
                        scDetails.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        scDetails.append(line);
                        scDetails.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        scDetails.append(line);
                        scDetails.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        scDetails.append(line);
                        scDetails.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = scDetails.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    Radio210762.this.trackInfoTitle = trackInfoTitle;
                    Radio210762.this.trackInfoShoutcast = trackInfoShoutcast;
                    Radio210762.this.trackInfoArtist = "";
                    Radio210762.this.trackInfoAlbum = "";
                    Radio210762.this.trackInfoYear = "";
                    Radio210762.this.trackInfoDescription = item.description;
                    // A new result is shown from the top rather than at the previous dialog's
                    // offset.
                    Radio210762.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished lookup, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds an empty playlist shell with the folder, source, stored shuffle order, repeat OFF and
     * the class name as id, and passes it through the manager's static setter. It then sends the
     * resource ids of the four parallel track arrays to fill and save it. The answer arrives as
     * PLAYLIST_EXPANDED, which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio210762_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_SOURCE;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The directly built list in onCreate uses the same class-name id, so both ways of
        // building produce lists with the same id.
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio210762_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio210762_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio210762_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio210762_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio210762_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asset folder of the tracks; it is also the fallback folder when onPrepareDialog has no
     * playlist.
     */
    private static final String PLAYLIST_SOURCE = "Radio210762/radio_playlist_120";

    /**
     * Context-menu group ids pick the action and the item id carries the row. Groups 1 to 3 equal
     * the ringtone action codes used with the permission requests.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_PLAY_CACHED = 11;
    private static final int MENU_GROUP_FORCE_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE_PLAY = 16;
    private static final int MENU_GROUP_STOP_PLAY = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Matching, not identity, decides whether the service is playing this list; every UI update
     * from the service depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Empty or null messages show nothing.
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
     * Order matters: earlyInit runs super.onCreate, then the controls stub is inflated before the
     * buttons are looked up, the list is set up before any refreshList, and saved state and intent
     * extras are read before choosing how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        earlyInit(savedInstanceState);

        final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            controlStub.setInflatedId(View.NO_ID);
            View layout = controlStub.inflate();
            if (layout == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Set up the buttons
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // trackInfoPending is true when the info dialog was showing or a metadata fetch was
            // pending. A load then uses maxAge 0 instead of one day.
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
        }

        boolean isNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on first creation, so recreation after rotation
            // doesn't restart it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
            isNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Indicate that playback should start at the beginning of the playlist when opening
        // this activity
        autoPlayOnStart = (savedInstanceState == null) && !isNotification;

        // If the manager isn't already working, an expandable list is requested from the file,
        // while a fixed list is built at once from the four parallel resource arrays and shown.
        if (!Radio210762_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio210762_track_types, R.array.Radio210762_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                if (showingTrackInfo || trackInfoPending) {
                    requestPlaylistLoad(0);
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a stored playlist up to one day old
                    // is accepted.
                    requestPlaylistLoad(24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_SOURCE;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio210762_track_files, R.array.Radio210762_track_titles, R.array.Radio210762_track_descriptions, R.array.Radio210762_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will bring the list; flags are
            // recomputed only on first creation, and the spinner shows while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio210762_track_types, R.array.Radio210762_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio210762_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio210762");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * A swatch of -1 means none and leaves the controls background alone; the text color goes
     * through applyThemeColors, where -1 again means resolving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout group = findViewById(R.id.music_controls);
            if (group != null) {
                group.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Takes textColor from the argument, or from the toolbar theme when the argument is -1, and
     * derives tintColor from the theme's accent. The icons are tinted with SRC_IN, which keeps
     * their shape and replaces their color with textColor.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = defaultColor;
            }
        } else {
            textColor = defaultColor;
        }

        // Calculate dimmed text/icon color in same hue as toolbar theme text color
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(textColor);
        }

        TextView tview = findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(textColor);
        }

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while a save is already running, so two saves don't overlap.
        if (playlistExpandable && !Radio210762_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the cache pass, unbinds both services, unregisters every receiver and drops the
        // cached views, so nothing updates the UI of a stopped activity and onStart can set
        // everything up again.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Binds the player with its START action and STREAM_MUSIC type unless a bind is bound or
     * pending, binds the cache service, and registers the three receivers only when they're null,
     * mirroring onStop. It ends with a sync so the controls show the player's current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // STREAM_MUSIC is the player type this activity always uses, here and in every playerType
            // assignment.
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // bindService returns false when the service can't be bound; the flag then stays false
            // and onStop doesn't unbind.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio210762.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        syncPlayerUi();
    }

    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, on return from stopped: an EXPANDED status expands again, a SAVED
     * status reloads with a one-day (86,400,000 ms) age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio210762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Cancels a running info lookup, stops the blinker, whose runnable touches currentTimeView,
     * and drops the service reference before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service when it is playing this list; otherwise they only move the local current index and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                int trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio210762");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode is treated as OFF, so the first tap selects
            // ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Updates the service, the local playlist and the stored REPEAT_MODE (commit writes
     * synchronously), which getRepeatMode applies to each later load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage) {
        // The shuffle mode is written into the service's list object as well, so the running
        // player follows it; the stored PLAYLIST_MODE then takes precedence in getPlaylistOrder.
        if (playlist != null) playlist.shuffleMode = order;
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) serviceList.shuffleMode = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Intent extra keys read in onCreate: the track to auto-play and whether the launch came from
     * a notification, which suppresses autoPlayOnStart.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Set in onCreate; CacheSyncTask reads recyclerView through its activity field to redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
