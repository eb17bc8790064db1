/*
 * Runs one screen of an Android audio app: a list of radio or audio items in a RecyclerView, with
 * playback controls and per-item actions. Playback goes through a bound AudioService and downloads
 * through a bound AudioCacheService. Their state reaches the screen through local broadcasts that
 * the inner receivers handle, and the screen checks each time whether the service is playing this
 * screen's playlist. onCreate builds the views and either builds the playlist from resource arrays
 * or asks Radio137218_PlaylistManager to load or expand it, with the result arriving as a
 * broadcast. onStart binds the services and registers the receivers, and onStop saves the playlist
 * and undoes both. Shuffle and repeat modes persist in shared preferences; setting an item as a
 * ringtone, notification or alarm sound runs through permission dialogs first.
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's item-click
 * and context-menu listener, so the three callbacks below are reached from the list rows and the
 * control bar.
 */
public class Radio137218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a primary colour other than -1, and used as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle. It is kept even when the title view is missing, is
     * saved under "StatusText", and is compared with the no_track string before the title is
     * blanked on stop.
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection. It is null before the first bind and after
     * onDestroy, so every playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the result of the cache bindService call; onStop unbinds only when it is true, so each
     * bind is paired with exactly one unbind.
     */
    private boolean cacheBindRequested;
    /**
     * Filled from the cache binder and reset to null in onStop; paths that need it fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of track info dialog 2; prepareTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved across recreation and reset to
     * 0 whenever new info arrives, so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides the matching
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity shows dialog 3 again and refetches.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info fetch failed. It is written from the stream listener's
     * onError, and volatile makes that write visible to other threads; isNewFailedUrl reads it to
     * skip a refetch of the same URL.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays describe an expandable playlist. In that case the
     * playlist comes from the playlist manager service and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first place where both the
     * service and the playlist are ready consumes it once and resets it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel handlers clear it, and onCreate uses
     * it to pick the load age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may become the very object the service holds (see
     * onServiceConnected), so index and state changes made on one side show on the other.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet set. onCreate replaces it with AppUtils.getAppNameResId, and the share
     * paths pass it on to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * A pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm) and the list
     * position. -1 in either means none. Both are set before a permission step and reset when that
     * step ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors, called at the end of onCreate, sets both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set on connection. serviceBinding is set as soon as bindService is called,
     * so onStart and playTrack do not bind twice while a bind is in flight. onStop unbinds if
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when the context menu is built and when an item is chosen. The three
     * sound options start false and share starts true, so only the share entry is offered unless
     * these change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created during construction on the main thread, so the Runnables posted to it (showing
     * dialogs, removing dialog 3) run on the UI thread even when a fetch callback arrives on
     * another thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch. -1
     * means none. It takes precedence over autoPlayOnStart and is reset after the first attempt,
     * whether or not playback started.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time text while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setTimeText, so ticks before that lookup do
            // nothing.
            if (Radio137218.this.currentTimeText != null) {
                Radio137218.this.currentTimeText.setVisibility(Radio137218.this.titleBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                // Flipped after it is applied, so the view alternates: the first tick after a
                // pause hides it, the next shows it.
                Radio137218.this.titleBlinkVisible = !Radio137218.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. Example: title "Song", album "Live", artist "Band", year
     * "2001" gives "Song (Live, Band, 2001)". With only a year it gives "Song (2001)". A shareable
     * URL is appended after a space. Without a title, only the URI is used and the details are
     * left out. A non-empty result goes through the listening_to format; a null item gives an
     * empty string.
     */
    private String describeItem(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With no album, artist or year the title is kept bare, without empty parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space; for example "Song (2001)"
                // becomes "Song (2001)", a space and then the item's uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            } else {
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // An empty result is returned as "" rather than formatted, so callers can tell nothing was
        // found and substitute the app-name message.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Remembers the request in the pending fields first, because the permission callbacks only
     * receive a request code. The type itself (1, 2 or 3) is used as that code, and
     * onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // storage request first; only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still equals type here, so the request code
                                // matches the one the direct branch below uses.
                                ActivityCompat.requestPermissions(Radio137218.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;
                            // Cancel and any other button clear the pending request, as the cancel
                            // listener below does, so a later permission result cannot act on
                            // stale values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Storage is already granted: 1, 2 and 3 map to ringtone, notification and alarm. Any
            // other value sets nothing, and the pending fields are cleared either way.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra. onCreate passes 0 or 86400000 (24 hours in milliseconds)
     * and onRestart passes 86400000. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent command = new Intent(
                "net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.action.LOAD",
                null, this,
                Radio137218_PlaylistManager.class);
        command.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio137218_playlist.json");
        command.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(command);
    }

    /**
     * The same listener serves both buttons, so each listener passed here has to switch on which;
     * the cancel listener covers dismissal by back or an outside touch, where no button is
     * pressed.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the fetch callbacks. The task and pending item are cleared at once so a state save
     * made now will not restart the fetch. The UI work is posted to the handler so that it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes progress dialog 3 before showing the result in dialog 2; removeDialog
                    // also discards the cached progress dialog, so the next fetch builds a fresh
                    // one.
                    removeDialog(3);
                    String statusText;
                    String statusTextBuilder;
                    // Compared by reference with StreamInfo.unknown(), and treated the same as null.
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        // For a stream, the title is the item title, two line breaks and the song
                        // title when there is one. For example, item "Morning" with song "Tune"
                        // gives "Morning", a blank line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        statusTextBuilder = streamInfo.getSongTitle();
                        if (statusTextBuilder.length() > 0) {
                            statusText = item.title + lineSeparator
                                    + lineSeparator + statusTextBuilder;
                        } else {
                            statusText = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online. The
                        // listener counts and the bitrate follow on separate lines.
                        if (streamInfo.status != 0)
                            statusTextBuilder = getString(R.string.metadata_status_online);
                        else
                            statusTextBuilder = getString(R.string.metadata_status_offline);

                        statusTextBuilder += lineSeparator
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        // With no usable stream info only the item title is shown and the stream
                        // section is hidden by an empty string.
                        statusText = item.title;
                        statusTextBuilder = "";
                    }
                    // Artist, album and year are emptied because stream info carries none, which
                    // hides those sections in prepareTrackInfoDialog.
                    trackInfoTitle = statusText;
                    trackInfoShoutcast = statusTextBuilder;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starts the new info at the top instead of at the previous dialog's scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as the fetch results set them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist; otherwise
     * play shows. Both buttons are looked up lazily and skipped when missing from the layout.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean canShowPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(canShowPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(canShowPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL other than the last failed one, so stream info is fetched again
     * for a new station but not for one that just failed. A null URL gives false.
     */
    private boolean isNewFailedUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs the bound cache service for the path, so without the service every file counts as
     * missing; an empty name also gives false.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Moves the current position of the new playlist to the item the service is playing
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the activity's current one, the new
                // playlist's index is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other list, so the method returns without
                    // handing it the new playlist; the running playback keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list by identity, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, with the item at index 4 of the new list, indexOf gives
                            // 4. If only its URI matches an entry, indexOfUri finds it. With no
                            // match both give -1.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any out-of-range index leaves the new playlist's position as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows draw the right
                // play or pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each place that hands a playlist to the service also sets STREAM_MUSIC as its
            // playerType.
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Applies the mode to both playlists, because they may be separate objects, then persists it.
     * commit writes synchronously, so getPlaylistMode sees the new value at once.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode,
                                 final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null for a silent change; the shuffle button passes a message that
        // is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same steps as setPlaylistMode, except that the service takes the mode through
     * setRepeatMode rather than a field. It is saved under "REPEAT_MODE", which getRepeatMode
     * reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Used when Settings.System.canWrite is false. After OK, the system write-settings screen
     * opens for this package with request code 50, and onActivityResult picks up the stored type
     * and position when the user returns.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page for this one package
                                // rather than the general list.
                                Intent di = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                di.setData(
                                        Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(di, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created once with empty text and
     * then given each message.
     */
    private void showToast(final String message) {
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
     * -1 means derive the colour from the toolbar theme's text colour. If the theme attribute does
     * not resolve, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = themeColor;
            }
        } else {
            this.primaryColor = themeColor;
        }
        // The secondary colour starts as the primary and becomes the theme's accent only when the
        // toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.primaryColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shape and
        // replaces their colour; the title and time texts get the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for the ringtone type only, that the device has a phone. Each
     * failure shows its own toast. Success hands the item, the folder and the type to
     * SetRingtoneService.
     */
    private void setRingtone(final int position,
                             final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and remembers it. The blink timer and progressUpdater use that
     * same field.
     */
    private void setTimeText(final String t) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(t);
        }
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter, so recyclerView
     * must have its adapter by now. Nothing is sent to the service when the item or the service is
     * missing.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            // setAutoPlay(false) comes before the play intent, so the service does not start
            // another item on its own.
            audioService.setAutoPlay(false);
            // The track index travels in the intent's TRACK_INDEX extra. The service has just
            // received this playlist through setPlaylist.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlayerState read the now-playing text again
            // instead of keeping the old title.
            trackTitleText = null;
            // If the service is not bound yet, bind now; its onServiceConnected calls
            // syncPlayerState. When already bound, syncPlayerState runs directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Receives the bound AudioService and brings the screen and the service into agreement:
     * playlists, buttons, blinking and any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The service is reached through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            // If the service is paused on this playlist, the time text blinks right away, as it
            // would after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When the lists match, the activity adopts the service's instance, so the
                    // index and playback state stay shared, and the adapter is pointed at it.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given the activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                // Autoplay may start only when the service is stopped, or paused on a different
                // list, so a screen opening never interrupts something already playing. For
                // example, paused on this list gives false.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A requested track wins over the start-of-list autoplay. Both flags are reset
                // after one attempt.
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
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the bound cache service and marks it bound, then calls switchCurrentFile and
        // loadFileIfAvailable with two fixed file names, in that order.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio137218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The cache service reference is left as is here; onStop sets it to null.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Stores the text in statusText before touching the view, so the title can be saved and
     * restored even when the view is missing.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException. setRingtone, its only caller, receives only the three constants
     * from requestRingtonePermission and onRequestPermissionsResult.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int i;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(i);
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty shell
     * carrying the folder, modes and an id equal to this class name is handed over through
     * setCurrentPlaylist, because the intent carries only resource ids and the file name.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio137218_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        final Playlist.PlaylistExpander playlistExpander = expander;
        playlistExpander.folder = "Radio137218/radio_playlist_39";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode comes from the saved preference, while repeat is reset to OFF; the
        // receiver later reapplies both saved modes to whatever playlist comes back.
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        final Playlist creator = playlistExpander.build();
        Radio137218_PlaylistManager.setCurrentPlaylist(creator);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio137218_track_files);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio137218_track_titles);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio137218_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio137218_track_types);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio137218_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the refresh progress until the PLAYLIST_EXPANDED broadcast, or an ERROR with
        // status ERROR_EXPANDING, hides it.
        showRefreshAction();
    }

    /**
     * Does nothing before onCreate has set up recyclerView. The first call creates the adapter
     * with this activity as all three listeners; later calls only swap the playlist into it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio137218);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) adapter;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by savePlaybackState before any autoplay.
        restoreScrollPosition();
        // The same autoplay rule as onServiceConnected, reached when the playlist arrives after
        // the service. In onCreate the service is not bound yet, so this block is skipped and the
        // connection callback handles autoplay.
        if (playlist != null && audioService != null) {
            boolean play = false;
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !sameList)) {
                    play = true;
                }
                if (play) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when playback was not allowed, so the requested track is tried only
                // once.
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !sameList)) {
                    play = true;
                }
                if (play) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A preferences file with a fixed name, separate from getPreferences, which holds the scroll
     * position and playback state.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Order of choice: the saved name, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant is treated as unsaved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaylistPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }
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
     * Returns OFF when no repeat mode has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlaylistPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            listIndex = p.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (the layout manager
     * returns -1). When a playlist exists it also saves its playback state name and current index.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this screen's. Broadcast
     * handling, button state and prev/next routing all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no separate write-settings permission, so it is taken as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as a phone being present; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return mgr == null
                || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu has not been built yet, the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu built later will not show the refresh progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Walks the playlist in the background, bringing the cache service's per-item records in line
     * with the files on disk and with the service's playback state. It returns true when anything
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio137218 activity;

        /**
         * Reads the activity's playlist and service fields from the background thread. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean active = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Downloads of QUEUED items start only while a network connection is reported.
                boolean okQueueConnection = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays a different list, an empty item is used, so no row
                    // here counts as the active one.
                    boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    int i;
                    // The loop condition also checks isCancelled, so onStop's cancel ends the walk
                    // between items.
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActive = item.isSameAs(currentItem);
                            // For each tracked URL, the "downloaded" flag is cleared when the
                            // file is missing. A DOWNLOADED
                            // state without the flag gets the flag back if the file exists, and is
                            // otherwise reset to NONE.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        active = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    active = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: a QUEUED, downloadable, non-live item starts
                                // downloading. A PLAYING or STREAMING item that is not the
                                // service's current one, or not on its list, is marked STOPPED.
                                if (okQueueConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !isActive)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    active = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; other states leave it alone.
                            if (currentList && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    active = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    active = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since there is no playback state
                    // to copy.
                    int n = activity.playlist.size();
                    int i;
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The flag and the file agree, so nothing changed for this
                                        // item.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Items without the flag that are not DOWNLOADED have nothing
                                    // to reconcile.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                active = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return active;
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean adapterNeedsRefresh = (Boolean) result;
            if (!isCancelled() && adapterNeedsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows the service's position in the seek bar and the time text, then reposts itself once a
     * second while the service plays, so the loop ends by itself on pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The repost goes through whichever view exists. syncPlayerState removes
                    // pending callbacks before posting, which keeps a single chain running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service plays this screen's playlist. It updates the title, time,
     * progress loop and buttons from the service.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is read only when the view reference is null. playTrack and onStop
                // clear that reference to force a fresh read.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // A bound service with no track shows "0:00" but keeps the title.
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, because the
     * SAVE intent carries only the file name. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.action.SAVE", null,
                this,
                Radio137218_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
                "Radio137218_playlist.json");
        Radio137218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the current
     * one; a missing saved playlist triggers an expansion; an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service should take the new list only when it has no list or already plays
                // the old one. Because && binds tighter than ||, no service gives false, and a
                // service with a null playlist gives true.
                boolean doPlay = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    doPlay = false;
                }
                // The saved modes are read before the playlist is replaced, so getPlaylistMode
                // falls back to the old list if nothing is saved.
                final Playlist.RepeatMode pr = getRepeatMode();
                final Playlist.ShuffleMode ps = getPlaylistMode();
                Playlist mgrPlaylist = Radio137218_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = pr;
                    playlist.shuffleMode = ps;
                    // syncServicePlaylist moves the new list to the service's current item before
                    // the view is redrawn and the list is saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    // After the swap the buttons and time follow the service; a service paused on
                    // this list also restarts the blinking.
                    syncPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // No saved playlist is usable, so it is rebuilt from the resource arrays; that
                    // ends in PLAYLIST_EXPANDED.
                    expandPlaylist();
                } else {
                    if ("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // The same replacement as for a loaded playlist, but without savePlaylist,
                        // since expandPlaylist asked the manager to save. The refresh progress
                        // ends here.
                        boolean doPlay = true;
                        if (audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)) {
                            doPlay = false;
                        }
                        final Playlist.RepeatMode pr = getRepeatMode();
                        final Playlist.ShuffleMode ps = getPlaylistMode();
                        final Playlist mgrPlaylist = Radio137218_PlaylistManager.getCurrentPlaylist();
                        if (mgrPlaylist != null) {
                            playlist = mgrPlaylist;
                            playlist.repeatMode = pr;
                            playlist.shuffleMode = ps;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            if (doPlay) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = AudioManager.STREAM_MUSIC;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if ("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                        } else {
                            // Only the ERROR_EXPANDING status hides the refresh progress; other
                            // statuses are ignored.
                            if ("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                final String statusString = intent
                                        .getStringExtra(
                                                "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Handles AudioService broadcasts: state changes, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            // Broadcasts about any other playlist are ignored, so a service playing another
            // screen's list leaves this one untouched.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String stateName = intent
                        .getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                        0);
                // The state name is converted back to the service's PlaybackState enum.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows at once.
                        // Blinking stops and the time resets to "0:00".
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stop resets progress and time, restores the buttons, stops blinking, and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Pause swaps the buttons and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing resyncs the title and time and restarts the progress loop, then
                    // stops any blinking.
                    case Playing:
                        syncPlayerState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each item's marker matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0 and shows "0:00".
                        int pos = intent
                                .getIntExtra(
                                        "net.mivorio.dev278432.app406510.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent
                                .getIntExtra(
                                        "net.mivorio.dev278432.app406510.extra.SEEK_POSITION",
                                        0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else {
                    if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(intentAction)) {
                        String s = intent
                                .getStringExtra(
                                        "net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track. A non-empty text that arrives while the
                        // service is stopped is replaced by "" unless the title already reads
                        // no_track, matching the blanking done on Stopped.
                        if (s != null && s.length() != 0) {
                            if (audioService != null) {
                                AudioService.PlaybackState audioServicePlaybackState = audioService.getPlaybackState();
                                if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null) {
                                        String noTrack = getString(R.string.no_track);
                                        if (!statusText.equals(noTrack)) {
                                            s = "";
                                        }
                                    }
                                }
                            }
                        } else {
                            s = getString(R.string.no_track);
                        }
                        setTrackTitle(s);
                    } else {
                        if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(intentAction)) {
                        } else {
                            // An error message replaces the title; an error without a message
                            // changes nothing.
                            if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(intentAction)) {
                                final String errorMessage = intent
                                        .getStringExtra(
                                                "net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView's NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio137218");
    }

    /**
     * Builds the long-press menu. Each entry's group id selects the action and its item id carries
     * the list position, which onContextItemSelected reads back. Invalid positions or a missing
     * playlist give an empty menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio137218_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
     * pending request continues into requestRingtonePermission, which may still ask for storage;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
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

    /**
     * Routes the control bar buttons. Play, pause and stop are sent to the service as intents.
     * Prev and next move the service only when it plays this list, and otherwise move the local
     * index and redraw. Shuffle and repeat change the persisted modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands this playlist to the service and starts at the playlist's current index, or
        // at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int i = 0;
                if (playlist != null) {
                    i = playlist.getCurrentIndex();
                }
                intent.putExtra(
                        "net.mivorio.dev278432.app406510.extra.TRACK_INDEX", i);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio137218");
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                } else {
                    if (id == R.id.prev) {
                        // While the service plays another list, prev only moves this screen's
                        // highlighted row; nothing starts playing.
                        if (isPlayingPlaylist()) {
                            Intent i = new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingPlaylist()) {
                                Intent i = new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                                startService(i);
                            } else if (playlist != null) {
                                playlist.advance(Playlist.AdvanceMode.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            // Shuffle toggles on the persisted mode: SEQUENTIAL becomes SHUFFLE
                            // and any other mode becomes SEQUENTIAL.
                            if (id == R.id.indicator_shuffle) {
                                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    // Repeat cycles on the playlist's own mode, defaulting to OFF.
                                    // For example OFF gives ONE_TRACK, ONE_TRACK gives ALL_TRACKS,
                                    // and ALL_TRACKS gives OFF.
                                    final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id the action; an id of -1 goes straight to
     * the superclass. Unknown groups also go to the superclass, and every known group counts as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info: the chosen item is remembered, and showing progress dialog 3
                // triggers onPrepareDialog, which starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            pendingTrackItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 run the sound flow. The write-settings grant is obtained first
                // when missing, then storage, then setRingtone. Disabled features are counted as
                // handled but do nothing.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share sends describeItem's text through ACTION_SEND, with the "listening to"
                // app-name text when the item describes to nothing.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String shareText = describeItem(ai);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: builds a PLAY intent for AudioService (player type 3,
                // playlist id, manager prefix, title and a pending reload of the playlist file),
                // wraps it in a PendingIntent and gives it to the cache download so playback can
                // begin when the file is ready.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from RequestCodes.next(),
                            // because Android reuses an existing PendingIntent for the same code
                            // and an equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                intent.putExtra(
                                        "net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra(
                                    "net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio137218_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE",
                                        title);
                            }
                            Intent closure = Radio137218_PlaylistManager.createLoadIntent(this, "Radio137218_playlist.json");
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), closure, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service the same download goes to
                                    // AudioCacheService as a DOWNLOAD intent, with AUTOPLAY true
                                    // and the PendingIntent attached.
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio137218");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only, for downloadable, non-live items, through the bound service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (audioCacheService == null) {
                                downloadIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "net.mivorio.dev278432.app406510.extra.FROM_URI",
                                        ai.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadDefault(ai.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio137218");
                    break;
                // Pause and stop (17) act only when the service plays this list and the chosen row
                // is its current item; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean same = playlist.matches(svcPlaylist);
                        boolean isCurrent = same && playlist.isCurrentIndex(position);
                        if (same && isCurrent) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        final boolean same = playlist.matches(svcPlaylist);
                        final boolean isCurrent = same && playlist.isCurrentIndex(position);
                        if (same && isCurrent) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current item, stop playback and reset its saved progress to 0. For any
                // other row only the progress is reset, which needs the cache service. The list is
                // redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean same = playlist.matches(svcPlaylist);
                        boolean stop = same && playlist.isCurrentIndex(position);
                        if (stop) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file through the bound service, or with a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "net.mivorio.dev278432.app406510.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Position -1 means the entry did not come from this list's menu.
            handled = super.onContextItemSelected(item);
            return handled;
        }
        return handled;
    }

    /**
     * Builds the screen, restores saved state, decides on autoplay, and starts or performs the
     * playlist load. Services are bound later in onStart, so audioService is still null throughout
     * this method.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final boolean shouldRequestNewData;
        boolean autoplayFlag = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio137218_activity_title);
        // The controls stub is inflated with the radio layout. NO_ID keeps the inflated view's own
        // id, so later findViewById calls for the buttons reach it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View radioControls = musicControlsStub.inflate();
            if (radioControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The three transport buttons route their clicks to onClick.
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
        // Rows have a fixed size, and a vertical LinearLayoutManager is kept in a field for scroll
        // save and restore.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time marks the data as needing a fresh request.
            shouldRequestNewData = pendingTrackItem != null;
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
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            shouldRequestNewData = false;
        }
        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not play the track
            // again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent
                        .getIntExtra("AutoPlayTrack", -1);
            }
            launchedFromNotification = intent
                    .getBooleanExtra("fromNotification", false);
        }
        // Autoplay from the start of the list happens only on a fresh launch that was not opened
        // from a notification.
        if (savedInstanceState == null && !launchedFromNotification) {
            autoplayFlag = true;
        }
        autoPlayOnStart = autoplayFlag;
        // If the manager is already loading, no second load starts. The expandable flag is
        // computed here only on a fresh launch, because a recreated activity restored it from the
        // bundle.
        if (!Radio137218_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio137218_track_types,
                    R.array.Radio137218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // The load age is 86400000 unless the track info dialog was showing or a fetch was
                // pending, in which case it is 0.
                if (!showingTrackInfo && !shouldRequestNewData) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle mode and repeat OFF, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio137218/radio_playlist_39";
                final Playlist.PlaylistExpander withTracks = expander
                        .addTracks(this,
                                R.array.Radio137218_track_files,
                                R.array.Radio137218_track_titles,
                                R.array.Radio137218_track_descriptions,
                                R.array.Radio137218_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio137218_track_types,
                        R.array.Radio137218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A recreated activity shows the refresh progress again when an expansion is still
            // running.
            if (Radio137218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme; onToolbarSwatchReady
        // may apply another later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view and 3 the indeterminate progress
     * shown while it loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept, because prepareTrackInfoDialog fills it before each
                // show and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both closing paths clear showingTrackInfo so it is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress cancels the fetch, drops the pending item and removes
                // the dialog, so a late result cannot reopen it. Nothing happens when no task is
                // running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set, and a remembered progress request is replayed once its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes show and hide of the refresh progress fall back to the
            // remembered flag only.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and stops the blinking before the view goes away; binding and receivers
     * were already undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cleared so later callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and state, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio137218");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share prefers the service's now-playing text, unless it is the no_track placeholder,
            // and appends the URI of a remote current item. Without a service track it describes
            // the playlist's current item; if all of that is empty, the app-name text is used.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            msg = getString(R.string.listening_to,
                                    title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeItem(currentItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The three repeat choices count as handled only when a playlist exists; otherwise the
            // superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    break;
                }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state on every pause, and clears the retained-instance
     * flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
     * for dialog 2.
     */
    void prepareTrackInfoDialog() {
            // Runs only while dialog 2 is meant to be visible and its view exists, so a dialog
            // prepared after being dismissed is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank line.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text together only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumDivider = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearDivider = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown. It
                        // is posted so the scroll runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView
                                            .scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Dialog 2 is filled from the stored fields. Dialog 3 starts a fetch for the pending item
     * every time it is shown, or closes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        } else {
            if (id == 3) {
                // Files and assets use a tag reader: AssetInfoTask for assets and RemoteInfoTask
                // for other files. Live streams use StreamInfoTask unless their URL just failed.
                // Every path ends in showTrackInfo or the track info callback.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // For files and assets, the listener hands the result to the track info piece:
                    // the item's title and description, the file's tags and an empty stream section.
                    if (!item.type.isLiveStream()) {
                        pendingTrackItem = item;
                        final AudioItem finalItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo infoObject) {
                                new Radio137218TrackInfoCallback(Radio137218.this, finalItem).onTrackInfo(infoObject);
                            }

                            public final void onTrackInfoError(final Exception error) {
                                showTrackInfo(finalItem, null);
                            }
                        };
                        // Assets are opened from the playlist's folder joined with the item URI;
                        // without a playlist the same fixed folder as the playlist builders is
                        // used.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio137218/radio_playlist_39";
                                // An empty or null folder uses the URI as the whole path.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a null result is posted to the listener, so the dialog still
                                // closes.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            listener.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read from their URI in the background by
                            // RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    } else if (isNewFailedUrl(item.uri)) {
                        // Stream info is fetched only for a URL that did not fail last time.
                        pendingTrackItem = item;
                        final AudioItem finalItem = item;
                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo infoObject) {
                                // instanceof is also false for null, so a missing result shows as
                                // unknown rather than failing.
                                if (infoObject instanceof StreamInfo) {
                                    showTrackInfo(finalItem, infoObject);
                                } else {
                                    showTrackInfo(finalItem, StreamInfo.unknown());
                                }
                            }

                            @Override
                            public final void onError(final String error, final int code) {
                                // The failed URL is recorded, so reopening the info for the same
                                // station skips the network and shows unknown info.
                                lastFailedUrl = finalItem.uri;
                                showTrackInfo(finalItem, StreamInfo.unknown());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // The URL failed last time, so unknown info is shown without another
                        // request.
                        showTrackInfo(item, StreamInfo.unknown());
                    }
                } else if (handler != null) {
                    // No pending item, as after a cancel: the progress dialog is removed on a
                    // later handler turn.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestRingtonePermission, and the stored
     * position is reused. A denial does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the ad. If the manager last expanded, it
     * expands again; if it last saved, it reloads with the 86400000 age. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio137218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000L;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running, so onCreate sees null
        // otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is shown; otherwise onCreate's default
        // of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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

    /**
     * Binds the player and cache services and registers the three receivers with
     * LocalBroadcastManager, so only broadcasts from inside this app arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The player service is bound through a START intent with STREAM_MUSIC as the player type;
        // serviceBinding blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // bindService returns whether the bind was accepted, and onStop unbinds only in that
            // case.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio137218.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and set to null in onStop, so
        // registrations never stack.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            f.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            f.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            f.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter sf = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            sf.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            sf.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, sf);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter pf = new IntentFilter(
                    "net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pf.addAction("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pf.addAction("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pf.addAction("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pf.addAction("net.mivorio.dev278432.app406510.Radio137218.PlaylistManager.broadcast.ERROR");
            pf.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pf);
            }
        }
        // Uses whatever service reference is still held; on the first start it is null and this
        // does nothing, and onServiceConnected does the sync later.
        syncPlayerState();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable playlist unless a save is running, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio137218_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested as well, then clears both flags so the next
        // onStart binds again.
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar are looked up again after restart, and the title is read
        // from the service once more.
        trackTitleText = null;
        seekBar = null;
        // The refresh progress is collapsed, and its remembered request is dropped.
        hideRefreshAction();
    }

    /**
     * A primary colour of -1 leaves the controls background alone. The second colour goes to
     * applyThemeColors, where -1 again means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int another) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(another);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
