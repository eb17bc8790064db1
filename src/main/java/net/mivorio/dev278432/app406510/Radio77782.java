/*
 * Runs a radio playlist screen. It builds a playlist from resource arrays or loads one, shows it
 * in a RecyclerView, and controls a bound AudioService by starting it with play, pause, stop,
 * previous and next actions. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop undoes each of these, so code that needs a service checks
 * audioService or audioCacheService for null first. Loading, expanding and saving the playlist run
 * in Radio77782_PlaylistManager, which reports back through PlaylistManagerReceiver, while
 * playback state, position and now-playing text arrive through AudioServiceReceiver. Track details
 * are fetched while dialog 3 is showing and then displayed in dialog 2. Ringtone, notification and
 * alarm sounds are handed to SetRingtoneService after the write-settings and storage permission
 * checks.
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
 * Listens for clicks on the control buttons and acts as both the item-click listener and the
 * context-menu listener of the PlaylistAdapter it creates, which is why refreshTrackList passes
 * this activity to the adapter three times.
 */
@SuppressWarnings("deprecation")
public class Radio77782 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Local broadcast manager obtained in onCreate. The three receivers below are registered with
     * it in onStart and unregistered in onStop, so they only get broadcasts while the activity is
     * started.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist on screen. When the service connects with a matching playlist, this field is
     * replaced by the service's own instance, so the list and the player share one object and one
     * current index.
     */
    private Playlist playlist;
    private CacheSession cacheHandle;
    /**
     * Only cancelled and cleared in onStop; onPostExecute redraws the list only when the task was
     * not cancelled.
     */
    private PlaylistCacheTask cacheTask;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a second bind is never requested while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Holds the return value of bindService for the cache service. A failed bind stays false and
     * is retried on the next onStart, and onStop unbinds only when the bind was accepted.
     */
    private boolean cacheBindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that has
     * both a playlist and a connected service consumes it by playing track 0, if the player is
     * free.
     */
    private boolean autoPlayPending;

    /**
     * Tint for the control buttons and the title and time text; applyToolbarColors replaces it
     * with the toolbar theme's text colour or the palette colour it is given.
     */
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * These flags gate the context menu entries and their handlers. With the starting values, only
     * share (group 4) and track info (group 6) appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private int displayRotation = -1;
    private boolean configChanging;
    private Toast toast = null;
    private String statusText;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist,
     * because refreshing re-expands from the resource arrays.
     */
    private boolean refreshAvailable;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) and cleared when a
     * result arrives, the fetch is cancelled, or the asset cannot be opened; it is also saved so a
     * recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 shows track details. The dialog's OK and cancel listeners reset it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details ScrollView. It is captured on save, restored by
     * onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * URI of the last stream whose information page came back as StreamInfo.unknown(). It is
     * written from the StreamInfoTask callback, hence volatile, and stops the same page from being
     * fetched again.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getAppNameResId, and share text passes
     * it to AppUtils.getAppName when no track text is available.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialogs and the system settings screen. -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Remembers the text in statusText even when the view is missing. The text is saved and
     * restored across recreation and later compared with R.string.no_track to decide whether to
     * blank the title.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Builds the title first, then the non-empty artist, album and year in parentheses, then the
     * URI when it is shareable. For title "Song", artist "Band", no album, year "1999" and
     * shareable URI u the text is "Song (Band, 1999) u". An item with no title uses only its URI,
     * and a null item gives an empty string. A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String nowString = "";
        if (nowPlaying != null) {
            String s = nowPlaying.title;
            if (s != null && s.length() > 0) {
                nowString = s;
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                int hasArtist = (artist == null || artist.length() <= 0) ? 0 : 1;
                int hasAlbum = (album == null || album.length() <= 0) ? 0 : 1;
                int hasYear = (year == null || year.length() <= 0) ? 0 : 1;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    nowString += " (";
                    if (hasArtist != 0) {
                        nowString += artist;
                        if (hasAlbum != 0) nowString += ", " + album;
                        if (hasYear != 0) nowString += ", " + year;
                    }
                    else if (hasAlbum != 0) {
                        nowString += album;
                        if (hasYear != 0) nowString += ", " + year;
                    }
                    else if (hasYear != 0) nowString += year;
                    nowString += ")";
                }

                if (nowPlaying.isRemote()) {
                    if (nowString.length() > 0) nowString += " ";
                    nowString += nowPlaying.uri;
                }

            }
            else {
                s = nowPlaying.uri;
                if (s != null && s.length() > 0) {
                    nowString = nowPlaying.uri;
                }
            }
        }
        String playingText = (nowString.length() == 0) ? "" : getString(R.string.listening_to, nowString);
        return playingText;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then stores its name under PLAYLIST_MODE. The commit is synchronous, so
     * getPlaylistModeSetting reads the new mode straight away; a null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist aPlaylist = null;
        if (audioService != null) aPlaylist = audioService.getPlaylist();
        if (aPlaylist != null) aPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist, and is
     * stored under REPEAT_MODE, which getRepeatModeSetting reads when a playlist is loaded or
     * expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Below API 23 (M) there is no per-app write-settings grant, so the result is always true
     * there. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result = Settings.System.canWrite(this);

        return result;
    }
    /**
     * Stores the type and index first, because the flow may leave the app for the system settings
     * screen and onActivityResult needs them to continue. Declining or cancelling the rationale
     * clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this package. Request
                        // code 50 is the one onActivityResult checks when the user returns.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                        Radio77782.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio77782.this.pendingPermissionCode = -1;
                        Radio77782.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Radio77782.this.pendingPermissionCode = -1;
                Radio77782.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts. Any other type
     * throws IllegalArgumentException, and callers only pass the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringID = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: stringID = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringID = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringID = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringID);
    }

    /**
     * If the menu item already exists, the spinner is shown now and the pending flag cleared.
     * Otherwise refreshSpinning stays true, so onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshAction() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }
    private void hideRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Each tick flips the time text's visibility to show a paused track. Starting with blinkOn
     * false, the first tick hides the text and the second shows it. Whoever stops the blinker sets
     * the text back to VISIBLE, because it may stop while the text is hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main looper. showTrackInfo and the dialog-3
     * removals run through it so they happen after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00"
     * and also sets the seek bar to -1.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 sec.
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000); // 1 sec.
                    }
                }
            }
        }
    };
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    /**
     * True for a non-null URL that is not the last page known to return unknown stream info.
     * onPrepareDialog uses it to skip a fetch that would give the same empty result.
     */
    private boolean hasDifferentHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Order matters here. The control layout is inflated into the ViewStub before the buttons are
     * looked up, and the RecyclerView and its layout manager are set before any branch below calls
     * refreshTrackList. Saved state is restored before the playlist branch, because
     * showingTrackInfo and pendingTrackItem change the load request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77782_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills themeColor only on first use, since -1 marks it as unset.
        if (themeColor == -1) themeColor = AppUtils.getAppNameResId(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Each key read here is written under the same name in onSaveInstanceState. A saved
            // pendingTrackItem or an open details dialog counts as pending track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line, but only when text was saved.
            if (statusText != null) setTrackTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh launch, so recreating the activity after rotation does not
            // request the same track again. -1 means no track was requested.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opening the screen from a notification gives false, so returning to a playing
        // station does not restart playback at track 0.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags and spinner are set here. Otherwise an expandable playlist
        // is loaded from file and a fixed one is built at once.
        if (!Radio77782_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77782_track_types, R.array.Radio77782_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0 when the details
                // dialog was open or a fetch was pending at save time.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending) maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built in place from the four parallel resource arrays, with
                // the stored shuffle mode, repeat OFF and the class name as its id, and is shown
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio77782/radio_playlist_42";
                expander = expander.addTracks(this, R.array.Radio77782_track_files, R.array.Radio77782_track_titles, R.array.Radio77782_track_descriptions, R.array.Radio77782_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistModeSetting();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start, because a restored instance
            // already has it from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77782_track_types, R.array.Radio77782_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio77782_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainerView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a palette colour.
        applyToolbarColors(-1);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, the trackInfoShoutcast status text,
            // description) shows its heading, divider line and text only when its field is
            // non-empty, and hides all three otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been set.
                            // It restores trackInfoScrollY, which is 0 for a freshly fetched
                            // track.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask unless their URI is lastBadHtml, in which case
            // showTrackInfo gets StreamInfo.unknown() without a fetch. Other items read tags
            // through AssetInfoTask for bundled assets or RemoteInfoTask for URIs. Keeping the
            // task in trackInfoTask lets cancel and onDestroy stop it.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasDifferentHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener handler2 = new StreamInfoTask.ResultListener() {
                            public void onStreamInfo(StreamInfo streamInfo) {
                                if (streamInfo == StreamInfo.unknown()) { // the stream information page did not have the expected HTML content
                                    // Remembers the page that gave no usable data, so the next
                                    // request for this stream skips the fetch.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(handler2);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.unknown());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    // Wraps the result in Radio77782TrackInfoCallback for this item. The anonymous
                    // callback keeps audioItem fixed even if pendingTrackItem changes later.
                    TrackInfoCallback infoHandler = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            new Radio77782TrackInfoCallback(Radio77782.this, audioItem).onTrackInfo(trackInfo);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            String trackUri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio77782/radio_playlist_42";
                            // Assets live under the playlist folder. With folder
                            // "Radio77782/radio_playlist_42" and URI "a.mp3" the path is
                            // "Radio77782/radio_playlist_42/a.mp3"; a null or empty folder uses
                            // the URI alone.
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }

                }
            }
            else {
                // With nothing to fetch, for example after the pending item was cleared, the
                // progress dialog is dismissed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main looper closes dialog 3, fills the fields
     * and shows dialog 2. Artist, album and year are blanked so details of an earlier track never
     * show for this one.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String streamStatus = "";
                    if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        String newline = System.getProperty("line.separator");
                        // With a title "Station" and a song title "Tune" the dialog title is
                        // "Station", a blank line, then "Tune". An empty song title leaves just
                        // "Station".
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? (item.title + newline + newline + streamInfo.getSongTitle()) : item.title;
                        // status 0 reads as offline and any other value as online. The lines below
                        // add the listener counts and bitrate, each on its own line.
                        streamStatus = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamStatus += newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        streamStatus += newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        streamStatus += newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        streamStatus += newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamStatus;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the details dialog, whose onPrepareDialog copies these fields into the
                    // view.
                    showDialog(2);
                    hasDifferentHtml(item.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a later save does not restart it. */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so a late result does not open the details.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel reset showingTrackInfo, so a later save no
                                // longer treats the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs when the delayed ad load fires; it reloads the content ad into the same container that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainerView);
    }

    /**
     * Each entry's item id is the track index and its group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info); onContextItemSelected decodes both. Invalid
     * indexes get no menu. The ringtone entry also needs a phone radio, and the info entry needs
     * an item to describe.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 means the entry belongs to no track and goes to super, as do unknown group
     * ids. Every handled group returns true even when its guard stops it, so the selection is
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();

        boolean refresh = false;
        Intent intent = null;

        switch (groupID) {
            // Shares text built from the chosen track. If that text is empty (no title and no
            // URI), it falls back to listening_to with the app name, so the send intent always has
            // text.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String playingString = buildNowPlayingText(audioItem);
                            if (playingString.length() == 0) {
                                playingString = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingString);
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
            // For groups 1 to 3: when system settings are writable, go straight to the storage
            // permission step; otherwise open the write-settings screen first, and
            // onActivityResult resumes with the same type and index.
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestPermissionAndSetTone(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestPermissionAndSetTone(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestPermissionAndSetTone(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            // Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and then plays it. A play intent for this index and playlist is
            // wrapped in a PendingIntent that the cache service fires when the download completes.
            // A second PendingIntent, which loads "Radio77782_playlist.json", rides along so the
            // playlist can be restored. Live streams and items that cannot be downloaded are
            // ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the load and play intents stay distinct.
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist aPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (aPlaylist != null) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        String prefix = Radio77782_PlaylistManager.getActionPrefix();
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio77782_PlaylistManager.createLoadIntent(this, "Radio77782_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent pending = PendingIntent.getService(this, autoplayRequestCode, intent, 0);

                        // Uses the bound cache service directly when it is there; otherwise starts
                        // AudioCacheService with a DOWNLOAD intent that carries the same URI and
                        // autoplay intent.
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pending);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio77782");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, directly when the cache service is bound and
            // through a DOWNLOAD start intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio77782");
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and the index
            // is its current track. Autoplay is switched off before the action is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved play progress of the track to 0. For the service's current track,
            // playback is stopped first and the list always redraws. For any other track, it needs
            // the bound cache service to do anything.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Cancels a running download, but only while the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting AudioCacheService
            // with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * type is 1 ringtone, 2 notification or 3 alarm, and it also serves as the permission request
     * code, so onRequestPermissionsResult can map the result back. With storage permission already
     * granted the tone is set at once and the pending state cleared. Otherwise a rationale dialog
     * or a direct permission request follows.
     */
    private void requestPermissionAndSetTone(final int type, final int index) {
        this.pendingPermissionCode = type;
        this.pendingPermissionTrack = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // Uses the stored pendingPermissionCode as the request code, which
                                // holds the same type passed in above.
                                ActivityCompat.requestPermissions(Radio77782.this, new String[] { permission }, Radio77782.this.pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio77782.this.pendingPermissionCode = -1;
                                Radio77782.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio77782.this.pendingPermissionCode = -1;
                        Radio77782.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            }
        }
        else {
            // Maps the type to its RingtoneManager constant; any other type sets nothing.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Uses the track index saved before the request. A denial or an empty result array sets
     * nothing, and the pending state is cleared after every result, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only the read-write mounted state counts. A read-only mount returns false, and the ringtone
     * flow then shows unable_to_set_no_external_storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns false only when the device reports no phone radio; a missing TelephonyManager counts
     * as available. It keeps ringtone setting off devices that cannot take calls.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return false;
        }
        return true;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and a phone radio when the type is a ringtone. Each failure shows its own toast, and
     * only a track that passes every check is sent to SetRingtoneService with its playlist folder.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Play hands the whole playlist to the service and starts at its current index, or 0 with no
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio77782");
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles from the stored setting rather than the playlist field. Example:
                    // stored SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
                    Playlist.ShuffleMode currentShuffleMode = getPlaylistModeSetting();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // a null mode counts as OFF, so the first tap turns on repeat for one track.
                    Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
                    break;
            }
        }

    }

    /**
     * The share item is shown with an icon or removed, depending on shareVisible. For an
     * expandable playlist the refresh item is kept in refreshMenuItem, and a spinner requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) showRefreshAction();
        }
        else {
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
     * Items not handled here fall through to super. goto_current_track only shows the
     * no_current_track toast, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String playingString = "";
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the URI for remote items. Without a service track it builds the text from
                // the local current item, and with nothing at all it shares the app name.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        playingString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (playingString.length() > 0) playingString += " ";
                        playingString += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playingString.length() == 0) {
                    playingString = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingString);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Saves the list scroll before re-expanding, so refreshTrackList can scroll back after
            // the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio77782");
                handled = true;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 means the text colour is read from the theme's toolbar_theme attribute; if
     * that attribute does not resolve, controlColor keeps its previous value. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time text take the same colour.
     */
    private void applyToolbarColors(int toolbarText1Color) {
        if (toolbarText1Color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarText1Color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.controlColor = toolbarText1Color;
            }
        }
        else {
            this.controlColor = toolbarText1Color;
        }

        accentColor = this.controlColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.controlColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.controlColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Negative indexes from the adapter are ignored. Any other index plays through playTrack,
     * which also needs a matching adapter item and a connected service.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        // Start the service
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77782");
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Defaults to OFF when nothing is stored. A stored value must be a RepeatMode constant name,
     * as setRepeatMode writes it, because valueOf throws for any other string.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Fallback order: stored preference, local playlist mode, service mode, then SEQUENTIAL. The
     * stored value must be a ShuffleMode constant name for valueOf to accept it.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll. Pending autoplay is consumed here only when both playlist and service exist;
     * otherwise onServiceConnected handles it later.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77782);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                // The player counts as free when it is stopped, or paused on a different playlist.
                // Example: paused on this same playlist, nothing is started, so the user's paused
                // track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index before asking the adapter for the item, so the list and service agree
     * on the track. Clearing trackTitleView makes updatePlaybackUi fetch the title again, and when
     * the service is not yet bound, the play intent also binds it.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * On connect the activity and the service settle on one playlist. An empty service playlist
     * takes this one, and a matching one replaces the local instance, so both share one object and
     * current index. Pending auto-play then runs here with the stopped or paused test that
     * refreshTrackList applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get() can return null, which
            // is why audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            // If the service is paused on this playlist when the activity connects, the time
            // starts blinking at once.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // mayPlay is computed after the two playlists have been reconciled. Example: a stopped
            // service gets this playlist and then plays autoPlayTrack, or track 0 when only
            // autoPlayPending is set. Both requests are cleared either way, so they run at most
            // once.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives nothing: it is never registered in onStart, and its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, the cache service switches to "audio_cache.dat" and then loads
     * "Radio77782_cache.dat" if that file exists. Disconnect clears the bound flag and
     * cacheHandle, but audioCacheService stays set until onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            String fileName = "Radio77782_cache.dat";
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable(fileName);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheHandle = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is reported to the user.
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback does not change these controls. After any state change the list redraws so rows can
     * show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // On stop the seek bar and time go back to zero, play is shown instead of
                    // pause, and the blinking ends with the time visible. The title is cleared
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blinking; the other states
                    // stop the blinker and set the time visible again.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) blinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a late update does not bring back a
                // stopped track's title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitleText(error);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
     * stored shuffle and repeat modes. A loaded playlist is also saved back to file. A failed load
     * starts an expansion, and an expansion or an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local playlist is replaced. It checks whether the service
                // has no playlist or still holds the previous local one, and only then is the new
                // list pushed to it.
                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                // Loaded and expanded playlists get the stored repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                Playlist aPlaylist = Radio77782_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToFile();
                    if (updateAudioServicePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no saved playlist to load, it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                Playlist aPlaylist = Radio77782_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (updateAudioServicePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshAction();
            }
            else if ("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different playlist that does not match the new one,
                // nothing is touched. When it matches, the service's track is located in the new
                // list: first the service list's current index if it still points at the playing
                // item, otherwise the playing item itself, then its URI. Example: the playing item
                // moved from index 3 to 5, so indexOf gives 5.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(item.uri);
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }
                // Copies the service's playback state onto the new list, so saveListState and the
                // rows see the same state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by its flag or a
     * null check, so repeated starts do not bind or register twice. updatePlaybackUi at the end
     * redraws the controls if the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The START intent binds with BIND_AUTO_CREATE, so the cache service is created if it
            // is not already running.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77782.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Puts a shell playlist (folder, modes, class-name id) in the manager first, then starts
     * EXPAND with the ids of the four resource arrays and the file name. SAVE_AFTER_EXPANDING
     * makes the manager write the result. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77782_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio77782/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeSetting();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio77782_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77782_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77782_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77782_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77782_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77782_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Undoes onStart in the same order of concerns: it saves the playlist, stops the background
     * task and progress polling, unbinds both services, unregisters the receivers and drops cached
     * views. The time is made visible because the blinker may have stopped while it was hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding; a fixed,
        // non-expandable playlist is never saved.
        if (playlistExpandable && !Radio77782_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        // Unbinds even when the connection has not arrived yet, because serviceBinding marks a
        // bind that is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            audioCacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes updatePlaybackUi and the receivers look up fresh views after the
        // activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a named preference file. This is separate from the
     * per-activity getPreferences file that saveListState and restoreListScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist reaches the manager through its static setter, because the SAVE intent carries
     * only the file name, so the setter must run before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.action.SAVE", null, this, Radio77782_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77782_playlist.json");
        Radio77782_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77782_activity_title);
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped. This is the guard that keeps other screens' playback from driving these controls.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Refreshes the title (only when the title view was dropped), the time and the play/pause
     * buttons. removeCallbacks before postDelayed keeps at most one progress poll queued, however
     * often this runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000); // 1 sec.
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.action.LOAD", null, this, Radio77782_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77782_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Pause shows only when show is true and the service holds this playlist. Example: show true
     * while another playlist plays still shows play.
     */
    private void updatePlayPauseVisibility(boolean show) {
        boolean showPause = show && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * tap outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Track index requested by the launching intent, -1 when none. It is cleared once
     * refreshTrackList or onServiceConnected has acted on it.
     */
    int autoPlayTrack = -1;
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * For an expandable playlist, refreshes the ad and then reloads the playlist by manager
     * status. EXPANDED is rebuilt from the arrays, SAVED is reloaded from file with a one-day age
     * limit, and other states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77782_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = 86400000L;
                loadPlaylist(oneDay);
            }
        }
    }

    /**
     * Saves the list scroll while the layout manager still holds it, so restoreListScroll can
     * bring the list back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Every key written here is read back in onCreate under the same name. The details scroll
     * position is taken from the live view only while the dialog is shown, otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending, so a recreated activity prepares dialog 3 again and
        // restarts the fetch.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in the per-activity preferences. The
     * playlist's playbackState must be non-null for name() to succeed. restoreListScroll reads
     * listIndex back.
     */
    void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        String stateString = playbackState.name();
                        editor.putString("playerState", stateString);
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * Cancels a running detail fetch so its callback does not post dialogs for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. It fixes cached
     * flags against files on disk, starts queued downloads, and marks the service's current track
     * as playing, streaming or paused. It returns whether anything changed, so onPostExecute knows
     * whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio77782 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean refresh = false;

            if (tracks != null && activity.audioCacheService != null) {
                // Cached files count only when storage is available, and queued downloads start
                // only when downloads are allowed.
                boolean useCache = NetworkState.isStorageAvailable();
                boolean useDataConnection = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), so no item counts as the current track.
                    AudioItem serviceItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                                if (cacheItem.cached) {
                                    // An item flagged cached whose file is gone, or whose storage
                                    // is unavailable, loses the flag. A DOWNLOADED item gains the
                                    // flag if its file is present and is reset to NONE otherwise.
                                    if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED downloadable track starts downloading when data use is
                                // allowed. A track still marked PLAYING or STREAMING that is not
                                // the service's current track is set to STOPPED.
                                if (useDataConnection && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!matchesPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other state, continue skips the update
                            // and leaves its status unchanged.
                            if (matchesPlaylist && isCurrentTrack) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) status = CacheItem.CacheState.STREAMING;
                                    else status = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else continue;
                                activity.audioCacheService.setItemStatus(trackPath, status);
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the flag and file checks run, and no playback status
                    // is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            if (activity.audioCacheService.isTracked(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                                if (cacheItem.cached) {
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setItemFlag(trackPath, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled and changed at
         * least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is still missing, the
     * pending request is dropped; otherwise it continues to the storage permission step with the
     * stored type and track index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSystemSettings()) {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                else if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    requestPermissionAndSetTone(pendingPermissionCode, pendingPermissionTrack);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means the palette gave no toolbar colour, so the control bar keeps its background. The
     * controls are always re-tinted with the second colour, and -1 there falls back to the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarText1Color, int toolbarText2Color) {
        if (toolbarText1Color != -1) {
            toolbarColor = toolbarText1Color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(toolbarText2Color);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
