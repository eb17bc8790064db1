/*
 * Shows a radio playlist built from resource arrays, plays it through a bound AudioService,
 * handles downloads through a bound AudioCacheService, and offers per-track info and ringtone
 * actions. onCreate either builds the playlist directly from the arrays or asks the playlist
 * manager service to load or expand it. That service answers with local broadcasts;
 * PlaylistManagerReceiver then replaces the playlist field and hands the new list to the audio
 * service. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters, so broadcasts reach this screen only between those two calls. Audio service
 * broadcasts update the title, elapsed time and play/pause buttons, but only while the service
 * plays this activity's playlist. Track info uses two managed dialogs: id 3 shows progress while a
 * background task fills the trackInfo fields, then id 2 renders them.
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
 * Acts as the click listener for its own transport buttons and as both adapter callbacks.
 * refreshList passes this same instance three times to the PlaylistAdapter constructor, so row
 * taps arrive in onItemClick and row long-presses in onCreateContextMenu.
 */
public class Shoutcastradio_1584022213_0388817232 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no ringtone request is pending. requestSetRingtone also uses this value as the
     * storage-permission request code, so onRequestPermissionsResult can switch on 1, 2 or 3 to
     * pick the ringtone type.
     */
    private int pendingType = -1; //1=ringtone, 2=notification, 3=alarm
    /**
     * Playlist position of the pending ringtone request. It is set and cleared together with
     * pendingType: both return to -1 on cancel, on denial, after a result is handled, and after a
     * direct setRingtone call.
     */
    private int pendingTrack = -1;
    /**
     * Background colour for the music_controls bar. It is taken from the action argument of
     * onToolbarSwatchReady whenever that argument is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back on screen
     * after recreation.
     */
    private String statusText;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog(2). It stays null until that
     * dialog is first created, so prepareTrackInfoDialog and onSaveInstanceState both check it
     * before looking up child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is open, onCreate restores it, prepareTrackInfoDialog reapplies it, and every path
     * that shows freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections rendered by prepareTrackInfoDialog. A null or empty value
     * hides that section's heading, divider line and text. All six are written to and read back
     * from the saved-state bundle under matching "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the showDialog(3) request until a
     * result or cancel arrives. It is saved as a Parcelable, so after recreation onCreate treats
     * the fetch as unfinished (restoringTrackInfo) and the reshown dialog 3 starts it again.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog(3). Holding it lets the progress dialog's cancel
     * listener and onDestroy call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Resource id for the app name, resolved lazily in onCreate. Share actions use it to fall back
     * to a "listening to <app>" text when no track text can be built.
     */
    int appIndex = -1;
    /**
     * Cached views that are looked up by id on first use. onStop resets titleText and seekBar to
     * null so they are fetched again, and syncPlaybackUi relies on a null titleText as its cue to
     * rewrite the title.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Per-feature switches for the context menu. With the three ringtone flags false,
     * onCreateContextMenu adds no items for groups 1 to 3, and onContextItemSelected ignores those
     * groups even if they arrive.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether the share item appears in each row's context menu; shareInActionBar decides
     * whether the toolbar share action is shown pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Builds the share text for one item in the form "title (album, artist, year)", leaving out
     * empty parts. Example: title "Morning", album empty, artist "Band", year "1999" gives
     * "Morning (Band, 1999)". For a remote item the uri is appended after a space. The result is
     * wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present, so a lone title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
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
                // This branch is reached only with a non-empty title, so a remote item always gets
                // its uri after a separating space. Local items keep the title alone.
                nowPlaying = (item.isRemote()) ? ((title.length() > 0) ? (title + " ") : title) + item.uri : title;
            } else {
                // When there is no title, the item's uri is used as the whole text, if there is
                // one.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Returns "" instead of formatting an empty string. Both share paths test for length 0 and
        // substitute the app name in that case.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Called only after write-settings access is confirmed: either canWriteSettings returned true
     * in onContextItemSelected, or onActivityResult rechecked it. The arguments are stored first
     * because the permission dialog and its asynchronous result have no other way to recover them.
     */
    private void requestSetRingtone(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        // Storage permission is required before the ringtone service is started. Without it, the
        // request is deferred to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports true here after the user has denied the permission once. In that
            // case an explanation is shown before asking again; otherwise the system request is
            // made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which was set to type
                                        // above. The answer therefore lands in the matching case
                                        // 1, 2 or 3 of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1584022213_0388817232.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    // Any button other than positive or negative clears the
                                    // pending request, so a later result cannot act on a stale
                                    // choice.
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to a RingtoneManager type: 1 to ringtone, 2 to notification, 3
            // to alarm. Any other value matches no case and sets nothing, but the pending state is
            // still cleared below.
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
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The service replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver reacts to either.
     * Callers pass 86400000 ms (24 hours) for a normal start, or 0 while track info is being shown
     * or restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.action.LOAD",
                null, this,
                Shoutcastradio_1584022213_0388817232_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download intent in
        // onContextItemSelected, so load, save and expand all work on one file.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584022213_0388817232_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same click listener is attached to both buttons; the listener tells OK from Cancel
        // by the which argument. The separate cancel listener covers dismissal without a button
        // press.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /** Clears the fetch state, as showTrackInfo does first. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does once it has set them. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state on the calling thread, then posts all dialog work to uiHandler, which
     * is bound to the thread that created the activity. Order inside the runnable matters: the
     * fields and trackInfoShowing must be set before showDialog(2), because that call runs
     * prepareTrackInfoDialog, which reads them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it. The
                    // next showDialog(3) therefore goes through onCreateDialog again and gets a
                    // fresh cancel listener.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // Opening dialog 2 triggers onPrepareDialog(2) and then
                    // prepareTrackInfoDialog. That method only fills the view while
                    // trackInfoShowing is true, which was set just above.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode both to the activity's playlist and to the service's playlist, which may be
     * the same object after onServiceConnected adopts the service's list. The mode is then
     * committed synchronously under PLAYLIST_MODE, where getShuffleMode and later playlist loads
     * read it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated separately because it can be a different instance, for
        // example another screen's list or a copy handed over before the lists matched.
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so getShuffleMode's valueOf can rebuild it. A renamed
                // constant would make a stored value throw there.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through its setRepeatMode
     * method rather than a field. The mode is committed under REPEAT_MODE, which getRepeatMode
     * reads when the manager delivers a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is told first; the activity's own playlist field is updated afterwards.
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

    /**
     * Fills the trackInfo fields for a live stream. Without usable stream info, only the item
     * title is set and the stream section stays empty, so prepareTrackInfoDialog hides it. Artist,
     * album and year are always blanked here.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.unknown() is compared by identity. Passing exactly that instance, as
        // onPrepareDialog does for a known-bad url, takes the same title-only path as null.
        if (info != null && info != StreamInfo.unknown()) {
            String newLine = System.getProperty("line.separator");
            // When the stream reports a song title, the heading becomes "item title", a blank
            // line, then the song title. Example: item "Station" and song "Tune" give
            // "Station\n\nTune" with the platform line separator.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
            // Any non-zero status counts as online; 0 selects the offline label.
            String onlineStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = onlineStatus + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // The five stream lines (status, current and unique listeners, peak, max, bitrate) are
        // joined with line separators into the single text shown under the stream heading.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Toggles play and pause as a pair, so exactly one is visible when both views exist. Pause
     * shows only when show is true and the service is playing this activity's playlist; every
     * other case shows play.
     */
    private void updateControls(boolean show) {
        // Both conditions must hold. A true show for another screen's playback still leaves the
        // play button visible here.
        boolean showOnlyPlay = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showOnlyPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showOnlyPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overrides the base class's no-argument setContentView so the screen uses the audio_main
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Stream whose status page could not be read
    volatile String lastBadUrl;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A null url is never treated as new, so it can never start a stream query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // Playlist management and playback
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshList first finds both the playlist and the service clears it,
     * so playback starts at most once per launch.
     */
    private boolean autoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current list. It is replaced by the manager's playlist on load or expand, or
     * by the service's own instance when the two match, so changes the service makes to index or
     * state then show up directly in the rows.
     */
    private Playlist playlist;

    private boolean cacheBound;
    /**
     * Holds bindService's return value. A failed bind leaves it false, so the next onStart tries
     * again, and onStop unbinds only when it is true.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;

    /**
     * Builds the on-disk path through the cache service and checks that the file exists. It
     * returns false for a null or empty argument, or when the cache service is not bound.
     */
    private boolean isFileCached(String url) {
        return (cacheService != null && url != null && url.length() > 0 && new File(cacheService.getCachedPath(url)).exists());
    }

    /**
     * Reset when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * The menu's refresh action, kept only while needRefresh is true. startRefresh and stopRefresh
     * expand and collapse its action view to show and hide loading progress.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before the menu existed. onCreateOptionsMenu starts it
     * once the refresh item is available, and the flag is saved so the request survives rotation.
     */
    private boolean startProgressPending;
    /**
     * Set when the playlist is expandable. onCreateOptionsMenu uses it to keep or remove the
     * refresh action.
     */
    private boolean needRefresh;

    /**
     * A single Toast is reused, so a new message replaces the visible one rather than queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * True while track info dialog 2 should be open. It is set just before showDialog(2), cleared
     * by the dialog's OK button or cancel, and saved so recreation can restore it.
     */
    boolean trackInfoShowing;

    /**
     * Used on Android M and later when canWriteSettings is false. The pending request is stored,
     * the user is sent to the system write-settings screen for this package, and onActivityResult
     * resumes with requestSetRingtone if access was granted.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where the user can let this package modify
                                // system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri appUri = Uri.parse("package:net.mivorio.dev278432.app406510");
                                intent.setData(appUri);
                                // Request code 50 is the value onActivityResult checks to
                                // recognise the return from this screen.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * updated with setText for each message.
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

    // Menus and other UI values
    private int textColor = 0xdfffffff;
    /**
     * Defaults used until applyToolbarColors resolves colours from the toolbar theme. accentColor
     * is only written in the code shown here.
     */
    private int accentColor = 0xdfffffff;

    /**
     * newTextColor of -1 means "take the text colour from the toolbar theme attribute"; any other
     * value is used as given. The text colour is then applied as an icon tint to play, pause and
     * stop, and as the text colour of the title and elapsed-time views.
     */
    private void applyToolbarColors(int newTextColor) {
        // If the theme attribute cannot be resolved, textColor keeps its previous value.
        if (newTextColor == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            textColor = newTextColor;
        }
        // The accent starts as the text colour and is replaced by the theme's accent only when the
        // toolbar theme attribute resolves.
        accentColor = textColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour, so the buttons
            // match the text.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A non -1 action is taken as the colour for the controls bar background. The text colours are
     * updated either way, and a -1 newTextColor makes them come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int action, int newTextColor) {
        if (action != -1) {
            toolbarColor = action;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(newTextColor);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Delegates to the shared checker with the fixed theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584022213_0388817232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overridden with an empty body and no super call, so nothing runs when the user leaves the
     * screen through home or recents.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters here: the layout must be inflated before buttons and the list are looked up;
     * the playlist is built or requested after saved state is read; and saved flags such as
     * trackInfoShowing decide how fresh a loaded playlist must be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1584022213_0388817232_activity_title);

        // The controls bar is a ViewStub in the layout. It is replaced here by radio_controls, and
        // only then can the play, pause and stop buttons below be found.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three transport buttons send clicks to this activity's onClick, which switches on
        // the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, otherwise setHasFixedSize throws.
        // Each item gets a vertical LinearLayoutManager, whose position saveListState and
        // restoreListPosition read and write.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, on the first onCreate.
        if (appIndex == -1) {
            appIndex = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // These keys mirror those written in onSaveInstanceState. Values absent from the bundle
        // come back as null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished fetch also counts as restoring track info, which makes the playlist
            // load below pass a max age of 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text shown before recreation. setTrackTitle also puts it back
            // into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressPending and needRefresh are restored before onCreateOptionsMenu runs,
            // so the refresh spinner reappears after rotation.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean inhibitAutoplay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on first creation. After recreation
            // autoPlayTrack keeps its initial -1, so a rotation does not restart that track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch flagged fromNotification never autoplays.
            inhibitAutoplay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; the same intent after rotation
        // gives false because savedInstanceState is non-null.
        autoPlay = ((savedInstanceState == null) && !inhibitAutoplay);

        // While the manager is already loading or expanding, no new request is made here; its
        // broadcast will deliver the playlist.
        boolean mayExpand = !Shoutcastradio_1584022213_0388817232_PlaylistManager.isLoadingOrExpanding(this);
        if (mayExpand) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Shoutcastradio_1584022213_0388817232_track_types,
                    R.array.Shoutcastradio_1584022213_0388817232_track_files
            );
            // Expandable playlists go through the manager service, and the list appears when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. needRefresh keeps the refresh action
            // in the menu for them.
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to one day old is accepted normally. While track info is
                // showing or being restored, 0 is passed instead.
                long maxAge = (!trackInfoShowing && !restoringTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // rooted at a fixed asset folder, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1584022213_0388817232/radio_playlist_147";
                Playlist.PlaylistExpander withResources = expander.addTracks(
                        this,
                        R.array.Shoutcastradio_1584022213_0388817232_track_files,
                        R.array.Shoutcastradio_1584022213_0388817232_track_titles,
                        R.array.Shoutcastradio_1584022213_0388817232_track_descriptions,
                        R.array.Shoutcastradio_1584022213_0388817232_track_types
                );
                // Shuffle comes from preferences, but repeat starts at OFF here even if a repeat
                // mode was saved. Loaded playlists instead get getRepeatMode().
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                // Installs the adapter and may autoplay if the service is already bound.
                refreshList();
            }
        } else {
            // On recreation playlistExpandable was already restored from the bundle; only a fresh
            // launch computes it here.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Shoutcastradio_1584022213_0388817232_track_types,
                        R.array.Shoutcastradio_1584022213_0388817232_track_files
                );
            }
            // While the manager is expanding, the progress spinner is started, or deferred via
            // startProgressPending until the menu exists.
            if (Shoutcastradio_1584022213_0388817232_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Saves the text in statusText before touching the view, so the value survives even when the
     * title view is absent or has just been cleared.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Finds the elapsed-time view lazily. If the layout lacks it, the text is silently dropped.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    // Service interaction
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while one is in flight. It is set when bindService is
     * called and cleared in onStop together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Once bound, this connection reconciles playlists: it gives an empty service this activity's
     * playlist, or adopts the service's instance when the lists match. It then runs any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, and the activity calls it
            // directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is synced before playlists are reconciled, so an already-playing session
            // shows its title and time right away.
            syncPlaybackUi();

            // When our playlist is paused in the service, the blinker is stopped so the elapsed
            // time stops blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with autoplay
                // disabled, so it does not start on its own.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Java's && binds tighter than ||: playback may start when the service is stopped,
                // or when it is paused on a different playlist. A paused session of this same
                // playlist is left alone.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track from the launch intent takes priority over plain autoplay from
                // track 0. Both requests are dropped after this one attempt, whether or not
                // playback started.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Receivers for audio events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the audio service's local broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback started from another screen does
     * not rewrite this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action is inspected, so state, position, text and error updates
            // are all filtered the same way.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: show the track's text, switch to the pause button, start blinking
                    // the time and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinker != null && timeText != null) {
                            blinker.start();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused: show the play button and stop blinking, so the last elapsed time
                    // stays visible.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // Playing: syncPlaybackUi restarts the once-a-second progress updater, and the
                    // blinker is also started.
                    case Playing:
                        syncPlaybackUi();
                        updateControls(true);
                        if (blinker != null && timeText != null) {
                            blinker.start();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: progress returns to zero and the play button is shown. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeText != null) {
                            blinker.start();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows, so per-row indicators follow the service.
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
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Receivers for ringtone events; both results are currently ignored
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
     * Handles the playlist manager's replies. LOADED and EXPANDED both replace the playlist, apply
     * the saved repeat and shuffle modes, hand the list to the service and refresh the rows.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. The service is updated only if it had no list or was already playing
                // this one.
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences and overwrite whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                // The manager exposes the result through a static getter, not through the intent.
                // A null result leaves the current list untouched.
                Playlist pl = Shoutcastradio_1584022213_0388817232_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager service right after
                    // loading.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays through the
                // manager. The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist pl = Shoutcastradio_1584022213_0388817232_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                stopRefresh();
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus. Only ERROR_EXPANDING is
                // acted on, by hiding the refresh progress.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is pointed at the shared audio_cache.dat and then asked to
        // load this screen's own cache file if it exists.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.loadFileIfAvailable("Shoutcastradio_1584022213_0388817232_cache.dat");
        }

        // Drops the session state together with the bound flag. cacheService itself is cleared in
        // onStop.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved each time the screen leaves the foreground, so
     * restoreListPosition can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * ours. The receivers, the UI sync and the prev/next buttons all use this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Phase of the blinker; each blinker run flips it.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the elapsed time
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Alternates the elapsed-time view between visible and invisible on each run, which
            // produces the blinking while playback is preparing, playing or stopped.
            if (timeText != null) {
                timeText.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is bound.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position; the seek bar receives -1 and the text
                    // resets to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater reschedules itself only while the service is playing, so the
                    // chain ends by itself after pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings the title, elapsed time and buttons in line with the service, but only for this
     * activity's playlist. While playing, it (re)starts the progress updater.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the cached title view is null. That happens
                // after onStop and after playTrack, both of which reset it.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // removeCallbacks comes first so repeated syncs keep a single updater chain
                // instead of stacking several.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Example: a bound service that is playing this playlist shows pause; when paused or
            // stopped, play is shown.
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start, so a preference change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to playback service
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            bindRequested = true;
            // The same START action and music-stream extra are used for binding. BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's result is stored. If binding fails, the flag stays false and onStart
        // retries next time.
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Shoutcastradio_1584022213_0388817232.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for updates
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // process arrive. Each receiver is registered only if it is null, and onStop
            // unregisters and nulls it, so there is never more than one registration per receiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            // Intents must carry the default category or no category to match these filters.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called after binding has been requested; it only has an effect if the service connection
        // already exists.
        syncPlaybackUi();
    }

    /**
     * Held so onStop can cancel a running cache reconciliation task.
     */
    private CacheSyncTask syncTask;

    /**
     * Undoes onStart: it saves the playlist, cancels background sync, unbinds both services,
     * unregisters the receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so writes to the
        // same file do not overlap.
        if (playlistExpandable && !Shoutcastradio_1584022213_0388817232_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the services go away, because the task reads audioService and
        // cacheService on a background thread.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even if the connection was only requested, so a bind still in flight is
        // cancelled too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheService is nulled here because its disconnect callback does not run on a normal
        // unbind.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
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

        // Cached views are dropped. syncPlaybackUi will set the title again after the next
        // onStart.
        titleText = null;
        seekBar = null;

        // Any refresh progress is cleared, since no receiver will deliver its end while stopped.
        stopRefresh();
    }

    /**
     * Runs only when coming back from stopped. For an expandable playlist, the manager's state
     * decides the next step: expanded data is expanded again, and saved data is reloaded with the
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1584022213_0388817232_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers expandPlaylist and returns, so the SAVED check is
            // skipped.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread. The
     * track-info callbacks use it to touch dialogs from background completions.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as intents. Prev and
     * next use the service when it plays this playlist, and otherwise just move the local index.
     * The two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 when there is no playlist. Nothing happens before the service is
            // bound.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(intent);
                    // Analytics
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584022213_0388817232");
                }
                break;
            case R.id.pause:
                // Pause and stop are sent as intents to the bound service's class, using the
                // action strings the service supplies.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When another list is active or the service is absent, previous only moves the
            // highlighted row, without starting playback. Without any playlist, an error toast
            // appears.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // All rows are redrawn after the index moves, so the highlight follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Next mirrors previous. The local fallback uses MANUAL advance mode.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the value stored in preferences, and
            // shows a toast naming the new state.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or repeat mode counts as OFF, so the first press gives ONE_TRACK.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            break;
        }
    }

    /**
     * A negative position is ignored. Otherwise the tapped row plays and a "Play" analytics event
     * is logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584022213_0388817232");
    }

    /**
     * Each menu item stores the action in its group id and the playlist position in its item id;
     * onContextItemSelected decodes both. Invalid positions get no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions that are not valid in the current playlist get no menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the item exists. A null item only gets the
            // generic header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio, as reported by hasCellular.
        if (ringtoneEnabled && hasCellular()) {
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

    private int lastRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Activity Lifecycle

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores. The scroll position is captured from the live dialog
     * only while it is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only during a fetch. Its presence after recreation is how
        // onCreate knows to treat track info as being restored.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // Reads the current offset from the dialog's scroll view, so a rotation reopens the info
        // at the same place.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Builds "radio_event" by lowercasing the fixed category name.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Returning from the system's write settings screen

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The result code is not consulted;
        // canWriteSettings is queried directly. Granted access continues to the storage-permission
        // step; denied access drops the pending request.
        if (requestCode == 50) {
            // pendingType and pendingTrack must both still be set, because a cancel in the
            // rationale dialog would already have reset them.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestSetRingtone(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code equals the pending type: 1 ringtone, 2 notification, 3 alarm. The target
     * track comes from pendingTrack. An empty grantResults, which the platform returns when the
     * request is interrupted, counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result matters, because a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    // Dialogs: 2 = track info, 3 = progress while track info is fetched

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs keyed by int id. The Activity creates each once and reuses it until
        // removeDialog, and onPrepareDialog refreshes its contents on every show.
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so prepareTrackInfoDialog and
            // onSaveInstanceState can find its children.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear trackInfoShowing. That stops
                                // onSaveInstanceState from recording the dialog as open and stops
                                // prepareTrackInfoDialog from filling it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while details are fetched; the fetch itself
            // starts in onPrepareDialog(3).
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request recreates it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If no task is running, for example after it already finished, cancel
                        // leaves the state as it is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Fills the track info dialog (dialog 2) from the trackInfo fields; onPrepareDialog does it for
     * dialog 2, and the track info pieces call it before showing the dialog.
     */
    void prepareTrackInfoDialog() {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title is replaced by the track_has_no_title string, so the title
                    // line is never blank.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) follows the same rule: a
                // non-empty value shows heading, line and text; otherwise all three are hidden,
                // removing the section from the layout.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only in the description branch. A dialog
                        // without a description has no restoration step here.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * For dialog 3, the right fetch for the pending item starts here. Live streams use a stream
     * status query unless the url is the known bad one. Assets are read from the APK. Everything
     * else is fetched remotely. Every path ends with the progress dialog removed and, except for a
     * missing item, dialog 2 shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show, so a reused dialog shows the latest fields.
        if (id == 2) {
            prepareTrackInfoDialog();
        } else if (id == 3) {
            // The item is copied to a final local, because the callbacks below need it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream statistics instead of file tags.
                if (item.type.isLiveStream()) {
                    // The listener receives the activity and item. The task is stored in
                    // pendingTask so the progress cancel can stop it.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener streamListener = new Shoutcastradio_1584022213_0388817232StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose url matches lastBadUrl skips the query and shows the dialog
                    // with title only, through the unknown-info path.
                    showTrackInfo(item, StreamInfo.unknown());
                    return;
                }
                // For files, one TrackInfoCallback serves both the asset task and the remote task.
                pendingItem = item;
                // The callback clears the fetch state, then posts the dialog switch to the UI
                // handler, because it may run off the main thread.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        // Clearing before posting means a cancel arriving in between finds no task
                        // and does nothing.
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            // Order matters: the fields and trackInfoShowing must be set before
                            // showDialog(2), which reads them through onPrepareDialog.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The fetched title wins if non-empty; otherwise the playlist
                                    // title is used. A null trackInfo therefore shows the playlist
                                    // title with empty tag sections.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Files have no stream statistics, so that section is emptied
                                    // and hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from inside the app package and read through a file
                // descriptor.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The folder comes from the playlist, or from the fixed asset folder when
                        // there is no playlist.
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1584022213_0388817232/radio_playlist_147";
                        // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                        // folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing, and AssetManager
                        // cannot open compressed assets this way either.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are fetched by uri in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is simply
            // removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then adjusts it: the share action is pinned to the toolbar or
        // removed, and refresh is kept only when needRefresh is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInActionBar true, share always shows as a toolbar icon; otherwise the item is
        // dropped from the menu.
        if (shareInActionBar) {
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

        // Whether we need this or not, save a pointer to the Refresh action
        if (needRefresh) {
            // Keeping the item lets startRefresh and stopRefresh expand and collapse its action
            // view. A start requested before the menu existed runs now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and the menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tracks whether a case consumed the item. Only unconsumed items are passed to the base
        // class.
        boolean handled = false;
        switch (item.getItemId()) {
            // Jumping to the current track is not implemented here; the user only sees a
            // no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                // The list position is saved first, so the refreshed list can scroll back.
                // expandPlaylist then rebuilds from resources and shows progress.
                handled = true;
                saveListState();
                expandPlaylist();
                // Analytics
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584022213_0388817232");
            }
            break;
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.share: {
                String text = "";

                // Prefers what the service is playing: the listening_to text for a real title,
                // plus the stream uri for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // The uri is added after a space only when text already exists. Example: a
                    // remote item with no usable title shares only its uri.
                    if (current != null && current.isRemote()) {
                        text += ((text.length() > 0) ? " " : "") + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described with
                    // getNowPlayingText.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing could be built, the share says the user is listening to the app
                // itself.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
            }
            break;
        }
        // The base class gets the item only when no case above consumed it.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes entries built by onCreateContextMenu: the item id is the playlist position and the
     * group id is the action. Groups not listed here go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id means the entry carries no position, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            // No item selected
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: record the item and open the progress dialog. onPrepareDialog(3) then
            // starts the matching fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access, the user is sent to the system screen first;
                    // onActivityResult resumes the request afterwards.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Builds a plain-text share for the chosen row, falling back to the app name when the
            // row yields no text.
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = getNowPlayingText(audioItem);
                            // getNowPlayingText returns "" for an item with neither title nor uri.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. A play intent for this track, wrapped in a PendingIntent, is
            // handed to the cache service, which can start it once the file is ready. Live streams
            // and non-downloadable items are skipped.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents separate. The
                        // platform treats PendingIntents with equal intents and equal request
                        // codes as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist playlistLocal = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (playlistLocal != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlistLocal.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1584022213_0388817232_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }
                        // A load intent for this screen's playlist file travels with the play
                        // intent, so the service can reload the playlist when it runs.
                        Intent loadIntent = Shoutcastradio_1584022213_0388817232_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584022213_0388817232_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 produces a PendingIntent that can be sent more than once.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same autoplay PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            // Analytics
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584022213_0388817232");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, subject to the same downloadable and non-stream
            // checks as group 11.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // When the cache service is unbound, the work goes through a DOWNLOAD
                        // intent started in the application context.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; when it is unbound, the entry does nothing.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: // play
                playTrack(position);
                // Analytics
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584022213_0388817232");
                break;
            // Pause and stop act only when the row is the current track of this playlist inside
            // the service. Autoplay is disabled first so the service does not restart on its own.
            case 16: // pause
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // remove from cache, stopping the track first if it is playing
                if (audioService != null && playlist != null) {
                    // Becomes true only if something was actually reset; the rows are redrawn only
                    // then.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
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
            // Deletes the cached file, directly through a bound cache service or otherwise through
            // a DELETE intent.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

    /**
     * Cancels any fetch so its callback does not open dialogs on a destroyed activity, and stops
     * the blinker before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows loading progress by expanding the refresh item's action view. If the menu is not built
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view if present and clears any deferred start, so a later menu build
     * does not show stale progress.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Only the fully mounted, writable state counts as ready.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before Android M, apps did not need runtime approval to write system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * for ringtones a phone radio present. Each failure shows a toast and stops. On success,
     * SetRingtoneService receives the item, its folder and the ringtone type.
     */
    private void setRingtone(int position, int type) {
        // The label in the toast comes from getRingtoneLabel, which throws for anything but the
        // three RingtoneManager types.
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An invalid index leaves audioItem null, which ends in the could-not-get-item toast
        // below.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            // Streams have no file to install as a sound, so they are refused.
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds are
            // allowed on any device.
            if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The folder travels with the item so the service can resolve the item's file.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int typeStringResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringResId);
    }

    /**
     * Track index requested by the launch intent; -1 means none. onServiceConnected or refreshList
     * consumes it, whichever first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the playlist to the position even when the service is absent, then plays only if the
     * adapter has an item there and the service is bound. After starting playback, it either binds
     * if needed or syncs the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or an out-of-range position skips playback, although the current index
        // has already been set above.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi write the new track's text.
            titleText = null;
            // If the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected syncs the UI when it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file for the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the mode saved in preferences, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Reads the saved mode, or OFF when none was saved. Unlike getShuffleMode, it does not fall
     * back to the playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's private file, separate from getPrefs, which holds
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0, so a first visit starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state and current
     * index in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no row fully on screen, is saved as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The state is saved by enum name, and -1 is saved when there is no
                        // current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from resource arrays inside the manager service. The manager is first
     * seeded with an empty playlist carrying the folder, source, modes and id, then receives the
     * resource ids to fill it. Progress shows until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584022213_0388817232_PlaylistManager.class);
        // These settings match the direct build in onCreate, so expanded and directly built
        // playlists get the same folder and id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1584022213_0388817232/radio_playlist_147";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The seed is placed in the manager's static slot before the service starts, because the
        // manager reads it from there.
        Shoutcastradio_1584022213_0388817232_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584022213_0388817232_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584022213_0388817232_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584022213_0388817232_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584022213_0388817232_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584022213_0388817232_playlist.json");
        // Asks the manager to write the result to the JSON file, which is why the EXPANDED handler
        // does not save again.
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts right away, or is deferred until the menu exists.
        startRefresh();
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist afterwards. It then
     * restores the scroll position and consumes a pending autoplay request if the service is
     * bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its click, item and context-menu listener, plus the
        // row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584022213_0388817232));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling happens after the adapter has its data, so the saved row exists.
        restoreListPosition();

        // Without both playlist and service, the autoplay request stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingSame): autoplay starts while the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrack(0);
                }
            } else {
                // No autoplay was requested, so the method returns here and autoPlay is left
                // unchanged.
                return;
            }
            autoPlay = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track
    private void syncPlaylistToService(Playlist loaded) {
        // Hands a newly loaded list to the service while keeping its place. The method returns
        // early if the service holds an unrelated playlist, so another screen's playback is not
        // replaced.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the loaded one below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index reconciliation runs only when the service's list is a different object
                // from this activity's current playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match the loaded list belongs elsewhere, and is
                    // left alone.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the item the
                    // service is playing; otherwise the current item is searched for in the loaded
                    // list.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but item 3 is not the current item, and
                    // that current item sits at 5 in the loaded list; the loaded list becomes
                    // current at 5. The search is by item first, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range result leaves the loaded list's own current index as it
                    // was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows immediately show playing or
                // paused.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Saving goes through the manager's static current playlist, so it must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Shoutcastradio_1584022213_0388817232.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1584022213_0388817232_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584022213_0388817232_playlist.json");
        // The manager's static current playlist now points to this activity's playlist.
        Shoutcastradio_1584022213_0388817232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on a background thread and reads the activity's fields directly; activity must be set
     * before execute, and onStop cancels the task. Per item: pinned entries stay pinned only with
     * the file present; downloaded entries are pinned under the same condition or reset
     * to NONE; queued downloads restart when connected; PLAYING or STREAMING marks become STOPPED
     * unless the item is the service's current one.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute. The background thread dereferences it immediately and
         * reads the activity's playlist and services directly.
         */
        Shoutcastradio_1584022213_0388817232 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // An absent playlist or cache service makes the task do nothing and report no change.
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.cacheService != null) {
                // Connectivity is read once per run. It only affects whether queued downloads are
                // restarted.
                boolean enabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another screen's playlist, an empty item stands in as current, so no row
                    // here is treated as the one being played.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            // Marks the row the service is actually playing, which keeps its live
                            // status below.
                            boolean audioPlayer = item.isSameAs(current);
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A cached flag whose file no longer exists is cleared.
                                if (cacheItem.cached) {
                                    if (!activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (enabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Restart the pending download
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !audioPlayer)) {
                                    // Any playing or streaming mark on a row that is not the
                                    // service's current item becomes STOPPED.
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the status unchanged.
                            if (sameList && audioPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled with the files on
                    // disk; no playback marks are touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A cached item whose file still exists needs no change, and the
                                // loop moves on.
                                if (cacheItem.cached) {
                                    if (activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                } else {
                                    // Only finished downloads are checked against the disk; items
                                    // in any other state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed as the task's Object result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground.
            Boolean changed = (Boolean)result;
            // Rows are redrawn only if the task was not cancelled, something changed and the list
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty override: a cancelled run leaves the list as it is.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
