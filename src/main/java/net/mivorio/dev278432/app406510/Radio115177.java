/*
 * Runs a radio playlist screen that lists stations in a RecyclerView and controls playback by
 * binding to AudioService and sending it action intents. It also keeps per-track cache state in
 * step through AudioCacheService. The playlist is either built at once from string-array resources
 * or, when expandable, loaded, expanded and saved by Radio115177_PlaylistManager, whose replies
 * come back as local broadcasts to PlaylistManagerReceiver. Service events reach the screen
 * through AudioServiceReceiver and playerConnection, which keep the title, time text, seek bar and
 * play/pause buttons current. A track info request goes from the context menu to showDialog(3),
 * onPrepareDialog starts a background task, and its callback reaches showTrackInfo, which shows
 * dialog 2. Bindings and receivers are created in onStart and released in onStop, and shuffle and
 * repeat modes persist in shared preferences.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so all row and button events come back into
 * the methods of this class.
 */
public class Radio115177 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; it is only consulted in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Null until playerConnection receives the binder, and null again after onDestroy, so each use
     * below checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop after unbinding; while null, the
     * cache actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    private View trackInfoView;

    /**
     * URI of the last live stream whose info came back missing or unknown. onPrepareDialog
     * compares against it so the same stream is not fetched again and unknown info is shown at
     * once. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set before bindService is called, so a second onStart or playTrack before the connection
     * arrives does not bind again; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested;
    /**
     * The background task fetching track info, kept so the progress dialog's cancel and onDestroy
     * can cancel it; showTrackInfo and clearTrackInfo reset it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track list is built through Radio115177_PlaylistManager rather than directly
     * from resources; it decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * updateAdapter or playerConnection first has both a list and a service tries track 0 and then
     * clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * showRefreshProgress falls back to the startProgressWhenReady flag while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * The ringtone, notification and alarm entries start disabled and sharing starts enabled, so
     * by default the context menu offers only track info and share.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blinker tick; despite the name it drives the visibility of the time text
     * view, not the title.
     */
    private boolean titleBlinkOn = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by showTrackInfo
     * and onPrepareDialog run on the UI thread even when a task callback arrives from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means no
     * explicit track, and it is reset to -1 after one autoplay attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle. It is saved and restored, and compared with the no_track
     * string to decide whether the title should be blanked when playback stops.
     */
    private String statusText;

    /**
     * Contents of the track info dialog, filled by setTrackInfo and read by
     * dismissTrackInfoLoading; all six are saved in onSaveInstanceState so a recreated screen can
     * show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the fetch is cancelled; onSaveInstanceState stores it so a recreated
     * screen knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the info dialog; onSaveInstanceState reads it from the live view and
     * dismissTrackInfoLoading scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; both of its exits clear it, and it gates
     * dismissTrackInfoLoading and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * The system-sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission answer; -1 in both means nothing is pending, and every outcome path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private boolean cacheBound;
    /**
     * Holds bindService's return value, so onStop only unbinds a binding that was accepted and
     * onStart retries when the last attempt returned false.
     */
    private boolean cacheBindRequested;
    /**
     * Cancelled and dropped in onStop so its results are not applied after the screen stops.
     */
    private CacheTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession dialogTask;

    /**
     * Starts at -1 and is replaced in onCreate with the value from AppUtils.getAppNameResId; share
     * text passes it to AppUtils.getAppName as the fallback when no track text exists.
     */
    int themeColor = -1;
    /**
     * Colour used to tint the play, pause and stop icons and the title and time text;
     * applyThemeColor overwrites it.
     */
    private int themeTextColor = -536870913;
    /**
     * Set by applyThemeColor from the toolbar theme, falling back to the text colour when no
     * toolbar theme attribute resolves.
     */
    private int themeAccentColor = -536870913;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * Created on first use and reused, so each new message replaces the text of the one toast
     * instead of building a new one.
     */
    private Toast toast = null;


    /**
     * A textColor of -1 means "derive from the toolbar theme": the toolbar_theme attribute is
     * resolved, a themed context is built, and its text colour is taken. Any other value is used
     * as given. The result tints the play, pause and stop icons and colours the title and time
     * text. Each view is looked up by id and skipped when absent, so this may run before or after
     * the controls stub is inflated.
     */
    private void applyThemeColor(int textColor) {
        // When -1 is passed and the toolbar_theme attribute resolves to 0, themeTextColor keeps
        // whatever value it already had.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeTextColor = textColor;
            }
        }
        else {
            themeTextColor = textColor;
        }
        // The accent starts equal to the text colour and is only replaced when a toolbar theme
        // exists; getAccentColor also receives the text colour to use as its fallback.
        themeAccentColor = themeTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the tint colour only where the icon has pixels, so the icon keeps its
            // shape but takes the new colour.
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle mode is written to three places: the screen's playlist, the service's playlist
     * (which can be a different object), and the PLAYLIST_MODE preference that getPlaylistMode
     * reads first. Menu callers pass a null message so no toast appears; the indicator button
     * passes text so the user sees the new state.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listFromService = null;
        if (audioService != null) {
            // The service's list is updated too, so a list it is already playing changes order at
            // once rather than only after it is handed over again.
            listFromService = audioService.getPlaylist();
        }
        if (listFromService != null) {
            listFromService.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so a later getPlaylistMode call
                // finds the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode, to the screen's playlist field, and
     * to the REPEAT_MODE preference. PlaylistManagerReceiver applies that stored value to every
     * list that is loaded or expanded, so the choice survives a reload.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability decision to the shared ParentChecker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog then shows unknown info without starting a fetch.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Play and pause swap visibility. Pause shows only when the caller says playback is running
     * and the service's list matches this screen's list. For example, while the service plays some
     * other list, isPlaying true still leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = (isPlaying && isPlayingThisPlaylist());
        // Buttons are found lazily because they live in the layout inflated from the
        // music_controls stub, and the cached reference is reused afterwards.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass an optional message without
        // checking it.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel, so the caller's listener must tell them
        // apart with the which argument; a back-press or outside tap goes to cancelListener
        // instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Called by the track info callbacks once the info has been fetched.
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing the in-flight markers before posting means an onSaveInstanceState that runs
        // before the posted work no longer records a pending fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posting hands the dialog work to the main thread, since the callback that calls this
            // method may not run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops its instance, so the
                    // next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time and then calls
                    // onPrepareDialog, which fills it from the trackInfo fields just set.
                    showDialog(2);
                    // A live stream that came back with no info, or with StreamInfo.unknown(), has
                    // its URI remembered, and the next request for the same stream shows the
                    // unknown info without another network fetch.
                    if (audioItem.type.isLiveStream() && (streamInfo == null || streamInfo == StreamInfo.unknown())) {
                        lastBadHtml = audioItem.uri;
                    }

                }
            });
        }
    }

    /** Clears the in-flight markers, as showTrackInfo does first; the track info pieces call it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // With real stream info the dialog title gets a blank line and then the song title, so
        // item "Radio A" playing "Song B" gives "Radio A", an empty line, "Song B". An empty song
        // title leaves only the item title. The stream section becomes five lines: status, current
        // and unique listeners, peak listeners, maximum listeners, and bitrate.
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            // Without usable stream info only the item title is shown and the stream section stays
            // empty, so dismissTrackInfoLoading hides it.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied here, so a dialog filled through this path
        // never shows those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isCachedFileAvailable(String path) {
        // Resolves the stored file name to a full path through the cache service and checks that
        // the file exists; a missing service or a null or empty name gives false without touching
        // the file system.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Copies the current position of the service's playlist to the given one
    // and hands it to the service.
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // When the service has no playlist at all, the index and state copying is skipped but the
        // given list is still handed to the service below.
        if (audioService != null && currentPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                // When the service already holds this very object, only the playback state needs
                // copying. isEqualTo checks the playlist field, which is what both callers pass.
                if (!playlistFromService.isEqualTo(playlist)) {
                    // A service list that does not match this one is left alone; returning here
                    // skips setPlaylist, so the service keeps playing its own list.
                    if (!playlistFromService.matches(currentPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // item the service reports as current. Otherwise the current item is looked up
                    // in the new list, first as an item and then by URI. For example, if the
                    // playing station moved from position 4 in the old list to position 2 in the
                    // reloaded one, the index becomes 2.
                    int currentIndex = playlistFromService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlistFromService.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            currentIndex = currentPlaylist.indexOf(savedItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(savedItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list so saveListState and the
                // adapter see the same state.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            // STREAM_MUSIC is the player type this screen uses everywhere, both in this field and in the
            // PLAYER_TYPE extras. Keep them the same.
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private void startBlinker() {
        // Requires a looked-up time view; startBlinker also forces the view visible so each run of
        // blinking starts from a shown state.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily and the time text is reset even when no seek bar exists
        // in the layout.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio115177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The result code is not consulted; canWriteSettings decides the outcome. On
        // success the pending ringtone job resumes in setRingtoneWithPermission, which next checks
        // storage permission; otherwise the pending job is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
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
        if (v != null) {
            // Dispatches on the clicked view's id; a null view is ignored.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service and asks for its current
                    // index (0 when there is no list), so pressing play switches the service over
                    // from any other list it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The PLAYER_TYPE extra and the playerType field both carry STREAM_MUSIC,
                    // matching the volume stream set in onCreate.
                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(serviceIntent);
                    Analytics.logEvent("Radio", "Play", "Radio115177");
                }
            }
            else if (id == R.id.stop) {
                // Stop and pause are sent to the service whatever list it is playing.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this list, previous is left to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, so the highlighted track
                // changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    // recyclerView is assigned in onCreate and not null-checked here.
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
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // MANUAL is passed for a user-triggered move, as opposed to an automatic
                    // advance at the end of a track.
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
                // The effective mode is read through getPlaylistMode, which checks the stored
                // preference first; SEQUENTIAL turns into SHUFFLE and any other value turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // list or a null mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed in onStart, where all three receivers are
        // registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio115177_activity_title);

        // The controls stub must be inflated before the button lookups below, because play, pause
        // and stop live in the radio_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from radio_controls instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View viewStubInflatedView = stub.inflate();
            // If inflation returns null the stub is hidden so no blank control area is left.
            if (viewStubInflatedView == null) {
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

        // The recycler must exist in audio_main; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that
        // changes in content do not change the layout size of the
        // RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A linear layout manager is kept in a field because saveListState and
        // restoreScrollPosition read and set its position.
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Only assigned when still -1, so a value set earlier in this instance is kept.
            themeColor = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was open or a fetch was in progress when state was saved; it
        // forces the playlist load below to ignore the file's age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key spelling must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back at once, so the title is not blank while the
            // service connection is still pending.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack is only read on a fresh start, so a rotation does not replay the requested
        // track; fromNotification suppresses start-up autoplay.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives true, while a recreation after
        // rotation or a launch from the notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is requested from the saved file, accepted
        // only if younger than 86400000 ms, which is 24 hours. A plain list is built right here
        // from the four resource arrays and shown without any service round trip.
        if (!Radio115177_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio115177_track_types, R.array.Radio115177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load from file
                long maxAgeMilliSecs = 86400000L;
                // An open or pending info dialog sets the age limit to 0, asking for a fresh load
                // instead of a cached file.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylistIfStale(maxAgeMilliSecs);
            }
            else {
                // The builder gets the same folder, source, repeat mode and id that expandPlaylist
                // uses; shuffle comes from the stored preference.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio115177/radio_playlist_77";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio115177_track_files, R.array.Radio115177_track_titles,
                        R.array.Radio115177_track_descriptions, R.array.Radio115177_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start decides expandability now; after a restore,
            // the saved flags from above are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio115177_track_types, R.array.Radio115177_track_files);
            }
            // The spinner stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            boolean expanding = Radio115177_PlaylistManager.isExpanding(this);
            if (expanding) {
                // Will remain until completion event received:
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream, the same stream the service is told
        // to use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current rotation is recorded; a missing display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last so the controls inflated above are found and tinted; -1 means take the colour
        // from the toolbar theme.
        applyThemeColor(-1);
    }

    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        // Sends LOAD to the playlist manager with the JSON file name and an age limit. The answer
        // arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver rebuild the list through expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.action.LOAD",
                null, this, Radio115177_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio115177_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each id is built once and reused until removeDialog; id 2 is the track info dialog and
        // id 3 is the progress dialog shown during a fetch.
        switch (id) {
            case 2:
                // The view is kept in a field so dismissTrackInfoLoading can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // a dialog the user closed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, allowing interruption,
                // clears the pending item so it is not saved, and removes the dialog so the next
                // request builds a new one. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
        // When sharing is on, the share item is always shown as an action with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable lists. If the spinner was requested before the menu
        // existed, it is started now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows outside the list get no menu. Each entry uses the row position as its item id and
        // the action as its group id, which onContextItemSelected reads back. The track info entry
        // needs a real item, and the ringtone entry also needs the flag and a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout when the delayed load fires.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending item dropped so a late result does not try to
        // show a dialog on a destroyed screen; the blinker is stopped so its runnable stops
        // toggling the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        stopBlinker();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when one of the cases handled the item, and otherwise defers to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat choices only count as handled when a list exists.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle choices do not set handled, so the superclass also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before the rebuild so restoreScrollPosition can
                    // return to it once the new list arrives.
                    saveListState();
                    expandPlaylist();
                    Analytics.logEvent("Radio", "Refresh", "Radio115177");
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    // Share text is built in order of preference: the service's now-playing text,
                    // unless it is the no_track string, followed by the URI of a remote current
                    // item; then the current item of this list through buildNowPlayingText; then
                    // the app name. For example, now-playing text "News" with remote URI u gives
                    // the listening_to text for "News", a space, then u, with the URI outside the
                    // formatted string.
                    String nowPlayingText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio115177");
    }

    /**
     * Builds the share text. The title comes first, then whichever of artist, album and year
     * exist, in parentheses, then the URL. For example, title "Song", artist "Ann" and year "1999"
     * with URL u give "Song (Ann, 1999) u". Without a title only the URI is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty so a null item, or an item with neither title nor URI, returns "" and
        // callers fall back to the app name.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu and the group id carries
        // the action; an id of -1 belongs to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();

        // Groups 1-4 and 6 are added in onCreateContextMenu().
        switch (category) {
            case 6:
                // The pending item must be set before showDialog(3), because onPrepareDialog reads
                // it to choose and start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Setting a system sound needs two grants: write-settings first, asked here
                // through the settings screen and resumed in onActivityResult, and then storage,
                // checked inside setRingtoneWithPermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Shares one row's text with the app name as fallback; a missing list or item
                // shows an error toast and nothing is started.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                {
                    // Download then play: a PLAY intent for AudioService carries the track index,
                    // player type, playlist id, manager action prefix and title, plus a
                    // PendingIntent that reloads the saved playlist. That intent is wrapped in a
                    // PendingIntent for the cache service to fire once the download completes.
                    // Only downloadable items that are not live streams qualify.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. With flags 0 an
                            // existing matching PendingIntent is returned with its old extras, and
                            // extras do not count when matching, so a reused code could replay an
                            // earlier track's index.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent onFetchTrigger = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                    null, this, AudioService.class);
                            onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                            if (playlist != null) {
                                onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio115177_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
                            }
                            Intent loadTrigger = Radio115177_PlaylistManager.createLoadIntent(this,
                                    "Radio115177_playlist.json");
                            PendingIntent onPlaylistLoadedTrigger = PendingIntent.getService(this,
                                    RequestCodes.next(), loadTrigger, 0);
                            onFetchTrigger.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    onPlaylistLoadedTrigger);

                            // At completion, start service.
                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    onFetchTrigger, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, the autoplay flag and the completion
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                                }
                                else {
                                    Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pi);
                                    startService(serviceIntent);
                                }
                                Analytics.logEvent("Radio", "Play", "Radio115177");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                {
                    // Download only: the same download without autoplay, through the bound service
                    // when available and otherwise through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                {
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // done.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // These two groups play the row exactly as a normal tap does.
                playTrack(position);
                Analytics.logEvent("Radio", "Play", "Radio115177");
                break;

            case 16:
                {
                    // Pause only acts when this list matches the service's list and the row is the
                    // current track, so pausing another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 17:
                {
                    // Stop follows the same rule as pause: only the current track of a matching
                    // list.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 18:
                {
                    // Resets the row's stored progress to 0. The current track is also stopped
                    // first; any other row is reset only when the cache service is bound, and rows
                    // are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                {
                    // Removes the cached file for the row, through the bound service when
                    // available and otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard above skipped the action.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Fills the track info dialog from the trackInfo* fields; the track info pieces call it before
     * showDialog(2), and onPrepareDialog does it for that dialog.
     */
    void dismissTrackInfoLoading() {
                // Does nothing unless the dialog is open and its view exists. Each optional
                // section, a heading, a divider line and a text, is shown only when its field is
                // non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    int visibility;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle = trackInfoTitle;
                        // An empty or null title is replaced with the track_has_no_title text, so
                        // the dialog never shows a blank title.
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and the saved offset can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, not only the first. For id 2 it refills the info view;
        // for id 3 it starts the fetch that fits the pending item.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                dismissTrackInfoLoading();
                break;

            case 3:
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch stream status through StreamInfoTask unless the URI is
                    // the last one that failed. In that case showTrackInfo runs at once with
                    // unknown info, giving a title-only dialog.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Radio115177StreamInfoListener callback = new Radio115177StreamInfoListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.unknown());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        // Non-stream items use a shared callback; assets are read from a file
                        // descriptor, anything else from its URI.
                        TrackInfoCallback callback = new Radio115177TrackInfoCallback(this, audioItem);
                        // Bundled assets are opened from the APK, under playlist.audioFolder when
                        // one is set. If opening fails, the pending state is cleared and
                        // Radio115177ShowTrackInfoRunnable is posted instead.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                // For example, folder "Radio115177/radio_playlist_77" and URI
                                // "a.mp3" give "Radio115177/radio_playlist_77/a.mp3"; a null or
                                // empty folder leaves the URI as it is.
                                String audioFolder = playlist != null ? playlist.folder : "Radio115177/radio_playlist_77";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                // On failure the in-flight markers are cleared before posting the
                                // fallback, matching what showTrackInfo does on success.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio115177ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // The progress dialog was shown with no item, as can happen after a restore.
                    // Radio115177TrackInfoErrorRunnable is posted in that case.
                    if (handler != null) {
                        handler.post(new Radio115177TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // The scroll position and the list's current state are written on every pause, so
        // restoreScrollPosition finds them when the adapter is next set.
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending system-sound type, so 1, 2 and 3 map back to ringtone,
        // notification and alarm; only the first grant result is checked. The pending state is
        // cleared whatever the answer, including for other codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on restart. An EXPANDED status asks for a fresh
        // expansion, and a SAVED status reloads the file if it is older than 24 hours; other
        // statuses leave the list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio115177_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is stored only when a fetch is in progress, and its presence alone
        // tells onCreate to treat track info as pending.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        // The bind intent starts the service with STREAM_MUSIC; BIND_AUTO_CREATE creates the
        // service if it is not already running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // A false return leaves cacheBindRequested false, so the next onStart tries again and
            // onStop does not unbind a binding that never happened.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so at most one copy of each is registered at a time.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls if the service is already bound; otherwise playerConnection does
        // it once the binder arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio115177_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds the player before removing the position updater and the cache binding;
        // audioService itself is kept until onDestroy.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookups find fresh ones. Because
        // updateNowPlayingUi only writes the title when trackTitleView is null, the next onStart
        // also rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the deferred-start flag cleared, so it does not reappear on
        // return unless another load begins.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // A swatch of -1 leaves the controls background unchanged; the text colour is passed on,
        // where -1 again means derive it from the toolbar theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextRgb);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives cache broadcasts but takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for any other list are ignored, so a service playing a different screen's
            // list does not change these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                // Playing refreshes the controls, shows pause and blinks the time. Paused shows
                // play and stops blinking. Preparing shows the service's text and resets the time
                // to 0:00. Stopped resets the seek bar, shows play and blinks. The title is
                // blanked unless it already reads no_track.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the highlighted row matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0; the time text is updated even when no seek
                // bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, new text is replaced with "", so a stopped
                // station does not keep a stale name. For example, "Station X" arriving after stop
                // while "Station X" is shown gives a blank title.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone results but changes nothing on the screen.
     */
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

    /**
     * Reacts to the playlist manager's replies: a loaded or expanded list replaces this screen's
     * list, a failed load triggers a rebuild, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list matches the old one, in which case the new list is handed to the service
                // below.
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // Loaded lists always get the stored repeat mode and the current shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Loaded lists always get the stored repeat mode and the current shuffle mode
                // before they are shown.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is read from the manager's static holder, the same place
                // savePlaylist and expandPlaylist write to.
                Playlist loadedPlaylist = Radio115177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried over first, then the rows are rebuilt and
                    // the list is written back so the saved file holds the merged state.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updateNowPlayingUi();
                    // If the service is paused on this list, blinking stops so a paused station
                    // does not look active.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except nothing is saved here, since expandPlaylist already
                // asked the manager to save after expanding, and the spinner is stopped.
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio115177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed into PlaylistStatus; only ERROR_EXPANDING changes
                // the screen, by stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus cause = PlaylistStatus.valueOf(status);
                    switch (cause) {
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

    private void expandPlaylist() {
        // The manager is first given an empty list that carries folder, source, shuffle, repeat
        // and id, and then the four resource array ids to fill it from. SAVE_AFTER_EXPANDING asks
        // it to write the JSON file once done. The spinner starts at once and stops on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio115177_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio115177/radio_playlist_77";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio115177_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio115177_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio115177_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio115177_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio115177_track_types);

        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio115177_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    private void updateAdapter() {
        // The first call creates the adapter with the radio row layout; later calls only swap its
        // playlist, so scroll state and view holders are reused.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio115177));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list returns to the row position saved by saveListState, or to the top when none was
        // saved.
        restoreScrollPosition();

        // Autoplay waits until both a list and a service exist; when the service is not yet bound,
        // playerConnection makes the same attempt instead.
        if (playlist != null && audioService != null) {
            // An explicit track index wins over the start-up autoplay of track 0. Either one plays
            // only if the service is stopped, or is paused on another list.
            if (autoPlayTrackIndex >= 0) {
                // An explicit track plays only if the service is stopped, or is paused on another
                // list; the request is dropped after one attempt either way.
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list matches this screen's list, whether that list is
        // playing, paused or stopped.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The list's index is set before the adapter lookup, so an index with no row still
            // moves the cursor even though playback then does not start.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            // Autoplay is turned off and the explicit TRACK_INDEX extra tells the service which
            // row to start.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes updateNowPlayingUi rewrite the title with the
            // new track's text.
            trackTitleView = null;
            // Before the first connection the play intent also binds, so the service exists when
            // the connection callback arrives; once bound, the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Write-settings permission is a runtime question only from API 23 (M); earlier versions
        // grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                canWrite = true;
            }
            else {
                canWrite = false;
            }
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setRingtoneWithPermission(int type, int position) {
        // The job is recorded first so the rationale dialog, the permission answer and
        // onActivityResult can all finish it. The request code passed to requestPermissions is the
        // type, which onRequestPermissionsResult maps back.
        pendingRequestCode = type;
        pendingItemIndex = position;
        boolean shouldExplain;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system suggests a rationale, the confirm dialog explains the storage need
            // before the real request; declining or cancelling drops the pending job.
            if (shouldExplain) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio115177.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With storage already granted the sound is set at once and the pending job cleared.
            switch (type) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Asks before opening the system write-settings screen for this app's package; the answer
        // comes back to onActivityResult with request code 50, while declining or cancelling drops
        // the pending job.
        pendingRequestCode = type;
        pendingItemIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    private boolean hasTelephony() {
        boolean hasTelephony;

        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none, as on Wi-Fi-only devices.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        }
        else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private void setSystemSound(int position, int type) {
        // Checks run in order: external storage mounted, a list, a valid row, not a live stream,
        // and for ringtones a phone radio. Only when all pass does SetRingtoneService get the
        // item, the list's folder and the sound type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only mounting or any other state gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAvailable = true;
        }
        return isExternalStorageAvailable;
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat keys. This is a named file separate from getPreferences(0),
        // which holds the scroll and player state written by saveListState.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins; without it the mode comes from this list, then from the
        // service, and finally SEQUENTIAL.
        Playlist.ShuffleMode modeToApply = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            modeToApply = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (modeToApply == null) {
            if (playlist != null) {
                modeToApply = playlist.shuffleMode;
            }
            else if (audioService != null) {
                modeToApply = audioService.getShuffleMode();
            }
            else {
                modeToApply = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeToApply;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Only the stored preference is consulted; without one the mode is OFF, whatever the
        // current list says.
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (no fully visible row) stored as 0;
            // the list's playback state and current index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // A missing entry scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void showRefreshProgress() {
        boolean startProgress;
        // With the menu item present the spinner is shown by expanding its action view; without it
        // the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshProgress() {
        // Collapsing the action view stops the spinner; the pending flag is cleared in both cases.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private String getRingtoneTypeName(int type) {
        int id;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }


    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so saved state and the Stopped
        // checks still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // The time view is found lazily and cached; positionUpdater and the blinker use the same
        // cached field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
     }

    /**
     * Each tick toggles the time view between shown and invisible, giving a blinking clock;
     * Blinker decides when ticks happen.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (titleBlinkOn) {
                    visibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it, using 0:00 when the service reports -1. While
     * playing it reposts itself after 1000 ms, on the seek bar when one exists and otherwise on
     * the time view. The chain ends on its own once playback stops.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updateNowPlayingUi() {
        // Does nothing unless the service is on this list. The title is written only when the
        // cached title view is null, which happens after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing pending callbacks first keeps a single updater chain, so the time
                    // is not updated twice a second.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);

                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons follow the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio115177.PlaylistManager.action.SAVE",
                null, this, Radio115177_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio115177_playlist.json");

        // The list is handed to the manager's static holder before the SAVE intent starts, so the
        // manager writes this list to the JSON file.
        Radio115177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles each row's cache record with the files on disk and with the service's playback
     * state off the main thread. It reads everything through its activity field, which must be
     * assigned before execute, and reports whether any row changed.
     */
    final class CacheTask extends AsyncTask<Object[], Integer, Boolean> {
        Radio115177 activity;

        @Override
        protected final Boolean doInBackground(Object[]... params) {
            boolean needAdapterNotify = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                int count;
                // Storage and download permissions are read once for the whole pass.
                boolean isCacheAllowed = NetworkState.isStorageAvailable();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item so no row here counts as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentMatching = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A row flagged cached loses the flag when caching is not
                                    // allowed or its file is gone.
                                    if (!(isCacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needAdapterNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Already marked cached: check the file is still there.
                                    if (isCacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The file is there, so the flag is set; otherwise the
                                        // record drops back to NONE.
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needAdapterNotify = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentMatching)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needAdapterNotify = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Otherwise its record is
                            // left unchanged.
                            if (isCurrentPlaylist && isCurrentMatching) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                needAdapterNotify = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are not touched.
                    count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (isCacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Already marked cached: check the file is still there.
                                    if (isCacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needAdapterNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // True when any record changed, so onPostExecute redraws the rows on the main thread.
            return needAdapterNotify;

        }

        @Override
        protected final void onPostExecute(Boolean needAdapterNotify) {
            // A cancelled task or an unchanged pass leaves the rows alone.
            if (!isCancelled() && needAdapterNotify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The controls are refreshed right
            // away, and a paused service on this list stops the blinker.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                // When the service already holds a non-empty list matching this one, the screen
                // adopts the service's object, so both share one current index and state. When the
                // service has no list or an empty one, this list is handed over. A different
                // non-empty list in the service is left as it is.
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    if (playlist.matches(playlistCopy)) {
                        playlist = playlistCopy;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Any pending autoplay is tried once here and is then cleared. It plays only if
                // the service is stopped, or is paused on another list.
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                // For example, a service paused on another list allows autoplay, but a service
                // paused on this list does not, so a paused station here is not replaced. An
                // explicit track wins over start-up autoplay of row 0, and both flags are cleared
                // after this single attempt.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service is switched to the shared cache file and then loads
            // this screen's own cache file if it exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio115177_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops dialogTask; audioCacheService itself is cleared
            // only in onStop.
            cacheBound = false;
            dialogTask = null;
        }
    };
}
