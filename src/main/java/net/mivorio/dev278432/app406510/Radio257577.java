/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * AudioCacheService. The playlist is either built on the spot from four parallel array resources
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Radio257577_PlaylistManager service. That service hands the result over through its static
 * loaded-playlist slot and announces it with a local broadcast to PlaylistManagerReceiver. Clicks
 * and context menu items send action intents to the services, and the audio service reports back
 * through broadcasts that AudioServiceReceiver turns into button, title and time updates. onStart
 * binds both services and registers the receivers, onStop undoes all of it, and track info lookups
 * run through dialog 3 (progress) and dialog 2 (result) while their state survives recreation in
 * the saved Bundle.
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

public class Radio257577 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verboseLogging = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * A ringtone-style request waiting on a permission answer: type 1, 2 or 3 selects ringtone,
     * notification or alarm, and the index is the playlist position. -1 in either field means
     * nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Stays -1 until onCreate reads it; both share paths pass it to AppUtils.getAppName for the
     * fallback text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starting colour for the control tint, kept when the theme has no toolbar_theme attribute and
     * no explicit colour arrives; applyToolbarTheme overwrites it otherwise.
     */
    private int colorSwatch = -536870913;
    private int toolbarTint = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. cacheBound follows the cache connection the same way.
     */
    private boolean serviceBound = false, cacheBound;
    /**
     * Holds the boolean returned by bindService for the cache service, so onStop unbinds only a
     * bind that was accepted and a refused bind is tried again on the next onStart.
     */
    private boolean cacheBindRequested;
    /**
     * Set before bindService is called so onStart and playTrack do not bind a second time while
     * the first connection is still pending.
     */
    private boolean bindRequested = false;
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides saving in onStop, reloading in onRestart, and is kept in the saved Bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is consumed once,
     * by refreshList or by onServiceConnected, whichever first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    /**
     * Non-null only while the refresh item stays in the menu, that is when refreshNeeded was true
     * at menu creation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private CacheSession cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean timeVisible = false;
    /**
     * Bound to the thread that builds the activity, which is the main thread; lookup callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Values shown in dialog 2. They live in fields, not in views, so onSaveInstanceState can
     * store them and the dialog can be refilled after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Last text given to setTrackTitle, even when no title view was found; it is saved across
     * recreation and compared with the no_track string by the receivers.
     */
    private String statusText;
    AudioItem pendingTrack; // track/url for info
    TrackInfoTask pendingTask; // task to read info
    /**
     * Volatile because the StreamInfoTask error callback writes it and isNewHtml reads it, and the
     * two may run on different threads.
     */
    volatile String lastBadHtml; // url for previous failed quest for info
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These receiver and service fields are null whenever the matching registration or binding is
     * not active; onStart fills them and onStop clears them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    private int toolbarColor;

    @Override
    public void onCreate(Bundle icicle) {
        // The views are looked up right after this call, so the layout must already be in place
        // once super.onCreate returns, installed through the setContentView() override.
        super.onCreate(icicle);

        // onStart needs this manager to register the three receivers, so it is fetched first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257577_activity_title);

        View musicControls = null;
        // The stub may be missing from the layout; in that case nothing is inflated and the
        // controls that are already in the layout are used.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        int layoutId = R.layout.radio_controls;

        if (stub != null) {
            stub.setLayoutResource(layoutId);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            musicControls = stub.inflate();
            // The stub is hidden if inflation gives nothing back, so no empty placeholder stays in
            // the layout.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional. It is looked up only while its field is still null and gets the
        // shared click listener only if it was found, and onClick tells them apart by view id.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been read yet.
        if(appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);
        // Becomes true when a track info dialog was open or a lookup was in flight at save time;
        // the playlist load below then uses max age 0 instead of one day.
        boolean restoringTrackInfo = false;
        // The Bundle is non-null only on recreation. The key strings here must match the ones
        // written in onSaveInstanceState or the values come back as null or defaults.
        if (icicle != null) {
            // Restore saved state...
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrack = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // The last title is put back at once, so the control strip does not stay blank until
            // the service reports again.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // fromNotification stays false when there is no start intent, so such a launch counts as a
        // normal one.
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            if (icicle == null) {
                // The requested track is read only on a fresh start. Recreating the activity, for
                // example after rotation, keeps autoPlayTrack at -1 and so does not restart a
                // track.
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a rotation (non-null Bundle) or a
        // launch with fromNotification=true gives false, so nothing starts on its own.
        autoPlayOnStart = icicle == null && !fromNotification;

        // When the manager is already loading or expanding, building a second playlist here would
        // race with it, so the else branch only waits for its broadcasts.
        if (!Radio257577_PlaylistManager.isLoadingOrExpanding(this)) {
            // If using file-based playlist, load it; otherwise use array resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257577_track_types,
                    R.array.Radio257577_track_files);
            if(playlistExpandable) {
                // refreshNeeded keeps the refresh menu item, which lets the user expand the list
                // again.
                refreshNeeded = true;
                // Accept a saved playlist up to one day old, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built at once from the parallel file,
                // title, description and type arrays, and the list is filled without waiting for
                // any service.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio257577/radio_playlist_85";
                Playlist.PlaylistExpander resourceExpander = pe.addTracks(this, R.array.Radio257577_track_files,
                        R.array.Radio257577_track_titles,
                        R.array.Radio257577_track_descriptions, R.array.Radio257577_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the download-and-play path
                // forwards to the audio service.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Either still expanding or waiting for refresh/load
            if (icicle == null) {
                // The chained assignment sets refreshNeeded and playlistExpandable to the same
                // value; on recreation both were already restored from the Bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257577_track_types, R.array.Radio257577_track_files);
            }
            if (Radio257577_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress at once, or marks it for later if the menu item does
                // not exist yet.
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colour from the theme instead of using a given
        // one.
        applyToolbarTheme(-1);
    }

    /**
     * Works out colorSwatch and toolbarTint, then tints the play, pause and stop icons and colours
     * the title and time text. A missing view is skipped, so any subset of the controls can be
     * present.
     */
    private void applyToolbarTheme(int themeColor) {
        // -1 is the sentinel for "derive from theme". As an ARGB int it is also opaque white, so a
        // white titleColor is re-derived from the theme instead of being used.
        if(themeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute in the sentinel case, colorSwatch keeps its
            // previous value.
            if(themeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                colorSwatch = themeColor;
            }
        } else {
            colorSwatch = themeColor;
        }

        // toolbarTint starts as the swatch and is replaced by the theme's accent colour when the
        // attribute resolves; colorSwatch is passed as the accent fallback.
        toolbarTint = colorSwatch;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), colorSwatch);
        }

        // Tint the playback controls with the swatch color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the swatch.
            imageView.setColorFilter(colorSwatch, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorSwatch, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorSwatch);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorSwatch);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(colorSwatch, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the controls' background as it is; the title colour is applied in
        // either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Looked up by the stub's id; the background is set only when a view with that id is
            // found.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // titleColor may be -1, in which case applyToolbarTheme falls back to the theme.
        applyToolbarTheme(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager service to read the saved JSON playlist if it is not older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.action.LOAD", null,
                this, Radio257577_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257577_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager service. An empty playlist with the
     * configured folder, modes and id goes into the manager's static slot first, then the service
     * gets the four resource array ids and is told to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257577_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio257577/radio_playlist_85";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        // Must come before startService so the service finds these settings when it starts
        // expanding.
        Radio257577_PlaylistManager.setLoadedPlaylist(pe.build());

        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257577_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257577_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257577_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257577_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257577_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.action.SAVE", null,
                this, Radio257577_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio257577_playlist.json");
        Radio257577_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container as in onCreate, once the base class signals the
        // delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share text for a track, wrapped in the listening_to string. An item with
     * neither title nor location gives an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Starts empty, so a null track, or one without title and location, ends in the empty
        // return below.
        String nowPlaying = "";
        if(track != null && track.title != null && track.title.length() > 0) {
            String title = track.title, album = track.album, artist = track.artist, year = track.year;
            boolean includesAlbum = album != null && album.length() > 0;
            boolean includesArtist = artist != null && artist.length() > 0;
            boolean includesYear = year != null && year.length() > 0;
            // Example: title "Song", album "", artist "Band", year "1999" gives "Song (Band,
            // 1999)"; with album "LP" as well it gives "Song (LP, Band, 1999)". With none of the
            // three the title stays as it is.
            if(includesAlbum || includesArtist || includesYear) {
                title += " (";
                if(includesAlbum) {
                    title += album;
                    if(includesArtist) {
                        title += ", ";
                        title += artist;
                    }
                    if(includesYear) {
                        title += ", ";
                        title += year;
                    }
                } else if(includesArtist) {
                    title += artist;
                    if(includesYear) {
                        title += ", ";
                        title += year;
                    }
                } else if(includesYear) {
                    title += year;
                }
                title += ")";
            }
            // For a remote item the location follows after a space, e.g. "Song (Band) " plus the
            // uri.
            if (track.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
            }
            nowPlaying = title;
        } else if(track != null) {
            // No title, so use the location as fallback.
            if(track.uri != null && track.uri.length() > 0) {
                nowPlaying = track.uri;
            }
        }
        // listening_to is a format string, and nowPlaying fills its single argument.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return  true;
    }

    @Override
    protected boolean isDetailActivity() {
        return  false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Always gives "radio_event"; the handlers compute it, but their logEvent calls pass
        // literal strings instead.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareAsAction the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping refreshMenuItem lets
        // showRefreshAction and hideRefreshAction reach it later, and a progress requested earlier
        // is shown now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload does the rest of menu creation, and its result
        // is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] lookupClasses =
        getResources().getStringArray(R.array.activity_000_classes);
        return lookupClasses;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so restoreScrollPosition can return to
            // it when the new list arrives through refreshList.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                {
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Refresh",
                            "Radio257577");
                }
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items stay unhandled and fall through to the super
                // call at the end.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's now playing text is preferred, but the no_track placeholder is
                // skipped so it never ends up in the shared text.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Fallback when nothing describes a track: the text names the app instead.
                if(nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode but report false, so super.onOptionsItemSelected
            // also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Without a bound service the stop item does nothing but still counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items handled here skip the base class; all others go on to it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, then stores its name under PLAYLIST_MODE so getPlaylistMode gives it to
     * later builds. commit() writes at once and blocks until done.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and the stored REPEAT_MODE
     * preference are all updated, and getRepeatMode reads that preference back when a new list is
     * loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text shown instead of queueing many
     * toasts. An empty or null message shows nothing.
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

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a position that is no longer bound, so negative positions
        // are ignored.
        if(position < 0)
            return;
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play",
                "Radio257577");
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio, besides the ringtone flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, as set in onCreateContextMenu; -1 means the item
        // came from somewhere else.
        int trackIndex = item.getItemId();
        if(trackIndex == -1)
            return super.onContextItemSelected(item); // delegate to inherited

        // onCreateContextMenu adds only groups 1 to 4 and 6; the other cases act on any item that
        // arrives with those group ids.
        switch(item.getGroupId()) {
            case 6: // track info
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        pendingTrack = track;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for pendingTrack.
                        showDialog(3 /* getting track info */);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // On API 23 and up, writing system settings needs a separate grant. When it is
                    // missing, requestWriteSettings comes first and onActivityResult continues
                    // with the storage check.
                    if(canWriteSettings())
                        ensureStoragePermission(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if(canWriteSettings())
                        ensureStoragePermission(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if(canWriteSettings())
                        ensureStoragePermission(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlaying = buildNowPlayingText(track);
                            // A track that yields no text is shared with the app name instead.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because the platform reuses an existing PendingIntent when the request
                        // code and intent match.
                        int requestCode = RequestCodes.next();
                        // The play intent is built now but only fired by the cache service once
                        // the download has finished.
                        Playlist playingPlaylist = playlist;

                        String trackTitle = track.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if(playingPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playingPlaylist.id);
                        }
                        // The manager prefix and the load PendingIntent let the audio service ask
                        // the manager to reload the saved playlist file itself.
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio257577_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent =
                                Radio257577_PlaylistManager.createLoadIntent(this,
                                        "Radio257577_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // When the cache service is not bound, the download is started through
                            // an intent carrying the same autoplay PendingIntent; when bound, it
                            // is called directly.
                            if(audioCacheService == null) {
                                Intent downloadIntent =
                                        new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(track.uri, false, true, playPendingIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play",
                                    "Radio257577");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download to cache
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same split as above: an intent when not bound, a direct call when bound.
                        // Here AUTOPLAY is false, so nothing plays when the download ends.
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                    new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(track.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the item does nothing.
                if(playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            case 14:
            case 15: // play
                playTrack(trackIndex);
                {
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play",
                            "Radio257577");
                }
                break;
            case 16: // pause
                if(audioService == null || playlist == null)
                    break;
                // Skip if currently playing nothing or something from a different playlist
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if(audioService == null || playlist == null)
                    break;
                // Skip if currently playing nothing or something from a different playlist
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track, playback is stopped before the saved progress is set to 0;
            // for any other track, only the progress is reset. A refresh follows only if something
            // changed.
            case 18: { // clear progress
                boolean needsRefresh = false;
                if(audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        needsRefresh = true;
                    }
                    if(needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // delete cached file
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        // Same split as the download cases: an intent when the cache service is
                        // not bound, a direct call when bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case handled here consumes the item, even when its conditions stopped it from
        // doing anything.
        return true;
    }

    @Override
    public void onClick(View clicked) {
        if(clicked != null) {
            switch(clicked.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // The service is given this playlist first, so the play action acts on it.
                        // The index is the playlist's current one, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        startService(playIntent);
                        {
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play",
                                    "Radio257577");
                        }
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local cursor moves and the rows are redrawn to show it.
                    if(isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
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
                case R.id.indicator_repeat: {
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
                    // toast for each step. Example: from OFF a tap gives ONE_TRACK with
                    // repeating_current_song.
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
                    break;
                }
                case R.id.indicator_shuffle:
                    // Reads the stored mode (falling back as getPlaylistMode does) and switches to
                    // the other one.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position and runs a pending auto-play once both a playlist and a service are present.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257577));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            // Auto-play a requested track, unless the service is already paused on this playlist.
            if (playlist != null && audioService != null) {
                // A requested track plays only if the service is stopped, or paused on a different
                // list.
                if (autoPlayTrack >= 0) {
                    // Example: a service paused on another playlist counts as idle and the
                    // requested track plays; paused on this playlist or already playing, nothing
                    // is started. Both flags are cleared either way, so the request runs once.
                    boolean playingSelected = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean playingSelected = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Moves the playlist cursor even without a service, so the row shows as selected. Playback
     * starts only when the adapter has an item at that index and the service is present.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes updatePlaybackUi look the title view up again and
            // write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent makes sure the connection callback arrives; when
                // already bound, the UI is refreshed at once instead.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // Private file shared by the shuffle and repeat settings, separate from getPreferences
        // used for the list position.
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAppPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException when the stored string is not a constant name,
        // so only names written by setShuffleMode belong under this key.
        shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Fallback order when nothing is stored: the current playlist's mode, then the service's,
        // then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // default playlist order mode for new list is sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Nothing stored gives OFF.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity, so the stored position does not mix with
        // other activities.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    void saveListState() {
        if(layoutManager != null) {
            // The first completely visible row is stored. RecyclerView returns -1 when no row is
            // fully visible, and that is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored too, but only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the ones read in onCreate; "LastBad7Html" is spelled the
        // same in both places.
        super.onSaveInstanceState(outState);

        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // field's last value is stored.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this once per id until removeDialog, and
        // onPrepareDialog on every show.
        Dialog orphan = null;
        switch (id) {
            case 2 /* track info */:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Radio257577.this).inflate(R.layout.audio_track_info, null);
                orphan = new android.support.v7.app.AlertDialog.Builder(Radio257577.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int whichButton) {
                            // Clearing the flag on OK or cancel keeps a recreated activity from
                            // opening the dialog again.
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
                break;
            case 3 /* getting track info */: {
                ProgressDialog progressDialog = new ProgressDialog(Radio257577.this);
                orphan = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the track.
                        // Removing the dialog makes the next request build a new one.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3 /* getting track info */);
                        }
                    }
                });
                break;
            }
            default:
                orphan = super.onCreateDialog(id);
                break;
        }
        return orphan;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2 /* track info */:
                // Each section (artist, album, year, status, description) is shown only when its
                // text is non-empty, so the dialog never shows an empty heading. The title falls
                // back to track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll down to last saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted because the ScrollView has not been measured yet at this
                                // point, so scrolling right away would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3 /* getting track info */:
                // The lookup starts each time dialog 3 is shown, so a restored pendingTrack
                // restarts it after recreation. A null item just closes the dialog.
                final AudioItem item = pendingTrack;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // Only query a live stream again if it is not the one that failed last time.
                        if(isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 mean the stream has no usable status page.
                                    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }

                                public void onCancelled(StreamInfo streamInfo) {
                                    pendingTask = null;
                                    pendingTrack = null;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // For the stream that failed last time, no request is made and the
                            // dialog shows the basic item fields.
                            showTrackInfo(item, StreamInfo.unknown());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                pendingTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3 /* getting track info */);
                                            trackInfoTitle = trackInfo != null && trackInfo.title != null ? trackInfo.title : "";
                                            trackInfoArtist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description != null ? item.description : "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2 /* track info */);
                                        }
                                    });
                                }
                            }

                            public void onCancelled(TrackInfo trackInfo) {
                                pendingTask = null;
                                pendingTrack = null;
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                // Assets live under the playlist folder, e.g.
                                // "Radio257577/radio_playlist_85/" plus the uri; an empty folder
                                // leaves the name as it is.
                                String audioFolder = playlist != null ? playlist.folder : "Radio257577/radio_playlist_85";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3 /* getting track info */);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as the lookups set them. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state first, so a save in between does not restart it, then on the main
     * thread replaces dialog 3 with dialog 2. Artist, album and year are always cleared here.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status;
                    // Compared by reference: only the instance returned by unknown() counts as "no
                    // stream info".
                    if(streamInfo != null && streamInfo != StreamInfo.unknown()) {
                        final String newline = System.getProperty("line.separator");
                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                            (track.title + newline + newline + streamInfo.getSongTitle()) : (track.title);
                        // The status block has one line each for online or offline, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        status =
                            getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2 /* track info */);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null location counts as already failed, so such a stream is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showRefreshAction() {
        // When the menu item exists the progress is shown now; otherwise progressWhenReady stays
        // true and onCreateOptionsMenu shows it later.
        boolean show = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }
        progressWhenReady = show; // if not shown, show it later
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any pending request, so a later menu rebuild does not show the progress
        // again.
        progressWhenReady = false;
    }

    /**
     * Records the request, then either explains and asks, asks directly, or, when the permission
     * is already held, sets the sound at once. The permission request code is the request type, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void ensureStoragePermission(int requestedType, int trackIndex) {
        pendingPermissionType = requestedType;
        pendingTrackIndex = trackIndex;
        boolean havePermission =
                ContextCompat.
                        checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do the deferred work, but don't clear deferred request
                                        ActivityCompat.requestPermissions(
                                                Radio257577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // User responded denied, so skip the deferred work
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User canceled, so skip the deferred work
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed: the system prompt appears and its answer comes to
                // onRequestPermissionsResult with code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedType);
            }
        } else {
            // Have permission, so do the deferred work and clear deferred extras directly
            switch(requestedType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work is done, so the pending request is cleared here instead of in a result
            // callback.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the "which" argument; a back
        // press or outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system screen for this app's write-settings grant. Its return comes to
     * onActivityResult with code 50, which runs the storage check with the stored request.
     */
    private void requestWriteSettings(int requestedType, int trackIndex) {
        pendingPermissionType = requestedType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                // User responded denied, so skip the deferred work
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled, so skip the deferred work
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setRingtone(int index, int typeRingtoneManager) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and for TYPE_RINGTONE a phone radio. Each failure shows a toast instead.
        if(isStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(typeRingtoneManager)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && (typeRingtoneManager == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the RingtoneManager type go to
                        // SetRingtoneService, which does the actual work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", typeRingtoneManager);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(typeRingtoneManager)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @android.support.annotation.NonNull
    private String ringtoneTypeName(int typeRingtoneManager) {
        int typeNameResId;
        switch(typeRingtoneManager) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are mapped; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + typeRingtoneManager);
        }
        return getString(typeNameResId);
    }

    private boolean canWriteSettings() {
        // Before API 23 the grant does not exist, so writing is taken as allowed.
        boolean can = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
        return can;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        boolean has = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return has;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: // returned from write settings screen
                if(canWriteSettings()) {
                    // Returning from the settings screen: if the grant was given and a request is
                    // still stored, the flow goes on to the storage permission step. Otherwise the
                    // request is dropped.
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
                                           @android.support.annotation.NonNull int[] grantResults) {
        // The request code is the type set in ensureStoragePermission: 1 ringtone, 2 notification,
        // 3 alarm. Denial does nothing.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while one is in progress; onStop resets both flags.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            // The cache service is bound on every start, and the START action lets it know it was
            // started for binding.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio257577.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so calling onStart twice
        // without onStop does not register it twice. All are local broadcasts within the app.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this finds nothing to show; onServiceConnected calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after being stopped: an expanded list is expanded again, and a saved one is
        // reloaded if it is less than a day old. Any other manager status leaves the current list
        // as it is.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257577_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeInMillis = 86400000L;
                loadPlaylist(maxAgeInMillis);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        // True only when the service plays a playlist that matches this activity's list; most
        // receivers and buttons check this first.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    private void updatePlaybackUi() {
        // Nothing is changed while the service plays another playlist, so this screen does not
        // show its state.
        if(audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                boolean isPlaying = audioService.isPlaying();
                if(isPlaying && currentTimeView != null) {
                    // The old callback is removed first, so repeated calls keep a single 1-second
                    // progress loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000 /* milliseconds */);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Radio257577_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the bind is still pending, because bindRequested alone is enough;
        // both flags are then reset for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheBound = false;
            // The cache reference is dropped here, since no disconnect callback follows a manual
            // unbind.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // pause is for a configuration change.
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if(blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    private void setTimeText(String timeText) {
        // The view is looked up lazily and cached; later calls reuse it until onStop clears
        // related fields.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String status) {
        // The text is stored before the view lookup, so it is kept even when no title view exists.
        statusText = status;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Each run flips the time view between visible and invisible, making it blink while Blinker is
     * running; it does nothing until the time view has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time, then schedules itself again one second later while the
     * service is playing. Once playback stops it is not rescheduled, and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time then shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000 /* milliseconds */);
                } else {
                    final int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000 /* milliseconds */);
                }
            }
        }
    };

    /**
     * Index of a track to start once playlist and service are both ready; -1 means none. It is set
     * only from the launch intent in onCreate.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's own ServiceBinder, which holds the service in serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service on this playlist stops the time display from blinking.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null)
                    blinker.stop();
            }

            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service already holds a matching playlist, its instance is adopted so
                // both sides share cursor and state. When the service holds no list, it is given
                // this one.
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if(playlist.matches(audioServicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                }

                // Idle means stopped, or paused on a different playlist; only then does the
                // pending auto-play start. Both flags are cleared either way, so it happens once.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void updatePlayButtons(boolean updateStath) {
        // Shows pause while playing and play otherwise, and only for this playlist: when the
        // service plays another list, play stays visible.
        boolean playing = updateStath && isPlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes a newly loaded playlist to the service while keeping the service's current track and
     * playback state. Example: service on item "B" at index 4, B at index 2 in the new list, so
     * the new list's cursor becomes 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist before calling, so the field and newPlaylist are
                // the same object here.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // Only carry the current track over when the service holds the same content
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        // If the service holds different content, nothing is carried over and the
                        // service keeps its own list, since the return comes before setPlaylist.
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the playing item.
                    // Otherwise the item is looked up in the new list, by identity first and then
                    // by uri.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find index of current track in new list
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the item is gone, leaves
                    // the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Checks the playlist's cache entries against the files on disk and against what the service
     * plays, in the background. The activity field must be set before execute, since
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio257577 activity;

        @Override
        protected Object doInBackground(Object[] ignored) {
            boolean anyChanges = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                AudioService svc = activity.audioService;

                if(svc != null) {
                    boolean playingSelected = activity.playlist.matches(svc.getPlaylist());
                    // When the service plays another list, the empty item is used, so no row
                    // counts as the playing one.
                    AudioItem playingItem = playingSelected ? svc.getCurrentItem() : AudioItem.empty();

                    int index = 0, count;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for(count = activity.playlist.size(); index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String location = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if(activity.audioCacheService.isTracked(location)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                            // A cached (pinned) item whose file is gone loses its flag; a
                            // DOWNLOADED item with its file present is flagged as cached, and one
                            // without its file goes back to NONE.
                            if(cacheItem.cached) {
                                // Clear pinned flag if file does not exist
                                if(activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    // Still there
                                } else {
                                    activity.audioCacheService.setItemFlag(location, false);
                                    anyChanges = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that file exists
                                if(activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(location, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Online, a QUEUED entry restarts its download. PLAYING or STREAMING
                            // on an item the service is not playing is reset to STOPPED.
                            if(isOnline && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued download
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingSelected || !isPlayingItem)) {
                                // Stale playing state
                                activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }

                        // Reflect the service state on the current item
                        if(playingSelected && isPlayingItem) {
                            if(svc.isPlaying()) {
                                if(svc.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    anyChanges = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                            } else if(svc.isPaused()) {
                                activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // Service not running: only verify cached files
                    int index = 0, count;
                    for(count = activity.playlist.size(); index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String location = item.uri;

                        if(activity.audioCacheService.isTracked(location)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                            if(cacheItem.cached) {
                                // Clear pinned flag if file does not exist
                                if(activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    // Still there
                                } else {
                                    activity.audioCacheService.setItemFlag(location, false);
                                    anyChanges = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(location, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return anyChanges;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be refreshed here
            // directly, and only when something changed and the task was not cancelled.
            boolean anyChanges = (Boolean)result;
            if(!this.isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is switched to its shared file first, then this screen's own cache
            // file is loaded if it exists.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadFileIfAvailable("Radio257577_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flags are cleared; audioCacheService keeps its reference until onStop.
            cacheRequest = null;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares against the old list:
                // true when the service has no list or plays the one this screen showed.
                boolean playingSelected = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The loaded list comes from the manager's static slot, and the stored repeat and
                // shuffle settings replace whatever the file had.
                Playlist newList = Radio257577_PlaylistManager.getLoadedPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is saved again right after being shown.
                    savePlaylist();

                    if(playingSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            } else if("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if("net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSelected = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newList = Radio257577_PlaylistManager.getLoadedPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if(playingSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Expansion has finished, successfully or not, so the refresh progress is hidden
                // either way.
                hideRefreshAction();
            } else if(!"net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has any effect.
                    PlaylistStatus refreshStatus = PlaylistStatus.valueOf(status);
                    switch (refreshStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts reach every screen, so those about another playlist are dropped before
            // any UI is touched.
            if(!isPlayingPlaylist()) {
                // Broadcast belongs to another playlist
                return;
            }

            if("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // Preparing and Playing start the time blink and show pause; Stopped resets seek
                // and time and clears an old title; Paused stops the blink and shows play.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Remove a stale status text
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if(blinker != null)
                            blinker.stop();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Force UI update with current playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position arrives in the broadcast, and the seek bar is updated only if
                    // it has been found.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    // When stopped, don't overwrite an existing status text
                    if(audioService != null &&
                      (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    (statusText != null && !statusText.equals(Radio257577.this.getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                // An error message takes the place of the title text.
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
