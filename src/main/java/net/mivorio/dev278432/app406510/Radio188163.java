/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback by sending
 * start intents to a bound AudioService. It also binds an AudioCacheService for download and cache
 * state, and relies on Radio188163_PlaylistManager to load, save and expand the playlist file,
 * with results coming back as local broadcasts. onCreate either builds the playlist from resource
 * arrays or asks the manager for it. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them in that order. The shared playlist field, the
 * service reference and isPlayingOurPlaylist tie the buttons, list, dialogs and receivers
 * together. Pending-permission fields carry a ringtone request across dialogs, permission
 * callbacks and the settings screen.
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

public class Radio188163 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Set in onServiceConnected from the binder's weak reference and cleared in onDestroy; it is
	 * null until binding completes, so every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * -1 marks it as unset; onCreate fills it from AppUtils.getAppNameResId, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Starting tint for the controls; applyThemeColors replaces it with the toolbar theme's text
	 * color or the swatch background it is given.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarThemeColor = 0xdfffffff;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * The playlist the list shows. onServiceConnected swaps in the service's instance when the two
	 * match, and PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts replace it with the manager's
	 * copy.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * serviceBinding is true from bindService until the connection arrives; onStart checks both
	 * flags so it never binds twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * These flags decide which context-menu entries appear and whether their selections act;
	 * ringtone, notification and alarm start false, share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set true when the system retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private boolean timeVisible = false;

	/**
	 * Holds 1 for ringtone, 2 for notification sound or 3 for alarm, matching the context-menu
	 * group ids and the permission request code; -1 means no request is pending. pendingTrackIndex
	 * is the playlist position it applies to.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display at creation time, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Position from the launch intent's "AutoPlayTrack" extra, -1 for none. loadPending asks for
	 * track 0 instead. Whichever of onServiceConnected or setupAdapter first has both a playlist
	 * and a service acts on them and then clears them.
	 */
	private int autoPlayTrack = -1;
	private boolean loadPending;

	/**
	 * Each run flips the time label between visible and invisible, so while it repeats the time
	 * flashes; it is started on the Paused state and stopped on Playing, Stopped, Preparing and in
	 * onDestroy.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE
						: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service position and reposts itself every
	 * 1000 ms only while the service reports playing, so the loop stops on its own once playback
	 * pauses or ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar then gets -1 and the
					// label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time label is updated, and the repost goes
					// through that label instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int backgroundColor) {
		// A swatch of -1 means no swatch was found; the controls keep their background and only
		// the tint colors are recomputed.
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(backgroundColor);
	}

	/**
	 * Connection to the player. On connect it unwraps the service from the binder, refreshes the
	 * now-playing area, restarts the blinker if our playlist is paused, reconciles the two
	 * playlists, and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			updateNowPlaying();

			// check for pause blinker
			if (audioService != null && isPlayingOurPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				switch (state) {
				case Paused:
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
			}

			if (playlist != null && audioService != null) {
				Playlist other = audioService.getPlaylist();
				// A service with no or an empty playlist simply takes ours. A matching one
				// replaces ours, so the activity, adapter and service share one instance and the
				// list shows the service's current position.
				if (other == null || other.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(other)) {
					playlist = other;

					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(other);
					}
				}

				// Auto-play only when the service is stopped, or paused on a different playlist,
				// so a session the user left running is not interrupted. Example: autoPlayTrack 3
				// with a stopped service plays track 3; the same request while paused on this
				// playlist plays nothing.
				if (audioService.isStopped() || (audioService.isPaused()
						&& !playlist.matches(audioService.getPlaylist()))) {
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
					} else if (loadPending) {
						playTrack(0);
					}
				}
				// Cleared even when nothing played, so a later reconnect does not start playback
				// again.
				autoPlayTrack = -1;
				loadPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * cacheBindRequested holds bindService's return value, so onStop unbinds only a binding that
	 * was actually requested; cacheBound tracks the live connection.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	private AudioCacheService audioCacheService;

	/**
	 * On connect the cache service is pointed at its shared data file first and then at this
	 * screen's own cache file if one exists; the order of the two calls is kept as written.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio188163_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The loader session depends on the cache service, so it is dropped when the
			// connection is lost.
			trackInfoLoader = null;
		}
	};

	/**
	 * Track info lookup state. pendingTrack is the item whose info dialog was requested and is
	 * saved as "GettingTrackInfo" across recreation; the trackInfo strings fill dialog 2 and are
	 * saved the same way.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared against a stream link by hasNewTrackInfo; a link equal to it gets the unknown-info
	 * dialog without a network lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text given to setTrackTitle, saved as "StatusText" so the title survives recreation.
	 */
	private String statusText;

	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a request to
	 * expand it that arrived before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession trackInfoLoader;

	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate builds the controls and list, restores saved state, then either builds the
		// playlist directly or asks the playlist manager for it, and finally applies theme colors.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Radio188163_activity_title);

		// Passing View.NO_ID leaves the inflated controls with the id from their own layout.
		ViewStub controlsSlot = (ViewStub) findViewById(R.id.music_controls);
		if (controlsSlot != null) {
			controlsSlot.setLayoutResource(R.layout.radio_controls);
			controlsSlot.setInflatedId(View.NO_ID);

			// If inflating the controls layout yields no view, the stub is hidden so it takes no
			// space.
			View inflatedView = controlsSlot.inflate();
			if (inflatedView == null) {
				controlsSlot.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once here and lazily again in updatePlayButtons; null buttons are
		// skipped rather than treated as an error.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAppNameResId(this);

		// True when a track info lookup was in progress at save time; it forces the playlist to be
		// reloaded without an age limit below.
		boolean changeOrientation = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrack = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				changeOrientation = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is applied to the title view right away, before the service
			// reconnects.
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
		}

		final Intent intent = getIntent();
		boolean isNotificationIntent = false;
		if (intent != null) {
			if (savedInstanceState == null) {
				// The auto-play extra is read only on a fresh launch, so a rotation does not
				// replay the track.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			isNotificationIntent = intent.getBooleanExtra("fromNotification",
					false);
		}

		// Example: a first launch from the launcher sets loadPending, so track 0 starts once the
		// list and service are ready; a launch from the notification or any recreation does not.
		loadPending = (savedInstanceState == null) && !isNotificationIntent;

		// If the manager is already loading, no second load is started; expandability is only
		// recomputed on a fresh start, and the refresh spinner is shown while expanding.
		boolean isLoading = Radio188163_PlaylistManager.isLoading(this);

		if (!isLoading) {
			// An expandable playlist is loaded asynchronously by the manager service and arrives
			// through PlaylistManagerReceiver; otherwise it is built here from the resource arrays
			// and the adapter is set at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio188163_track_types, R.array.Radio188163_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload if older than a day
				long maxAge = 24L * 3600 * 1000;
                // A maximum age of 0 is used while track info is shown or a lookup was pending at
                // recreation.
                if (showingTrackInfo || changeOrientation) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
				// Builds the playlist from four parallel resource arrays (files, titles,
				// descriptions, types) under the same folder that expandPlaylist and the asset
				// lookup use.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Radio188163" + "/"
						+ "radio_playlist_" + 124;
				Playlist.PlaylistExpander resources = expander.addTracks(this,
						R.array.Radio188163_track_files,
						R.array.Radio188163_track_titles,
						R.array.Radio188163_track_descriptions,
						R.array.Radio188163_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();
				setupAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio188163_track_types,
						R.array.Radio188163_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio188163_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the color from the toolbar theme instead of a swatch.
		applyThemeColors(-1);
	}

	/**
	 * With -1 it reads the text color of the toolbar_theme attribute's theme; a theme id of 0
	 * leaves themeColor unchanged. SRC_IN recolors the icons' opaque pixels and keeps their alpha.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int currentTheme = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (currentTheme != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, currentTheme);
				themeColor = ThemeUtils.getTextColor(themeContext);
			}
		} else {
			themeColor = primaryColor;
		}

		// set color for toolbar items
		toolbarThemeColor = themeColor;

		// adjust to the toolbar theme background
		int currentTheme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (currentTheme != 0) {
			Context curBackgroundColor = ThemeUtils.getThemedContext(this, currentTheme);
			toolbarThemeColor = ThemeUtils.getAccentColor(curBackgroundColor, themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager service to read the playlist file; maxAge goes along with it. The answer
	 * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.action.LOAD",
				null, this, Radio188163_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio188163_playlist.json");
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static holder before the SAVE intent is
	 * started, so it must be set first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.action.SAVE",
				null, this, Radio188163_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio188163_playlist.json");
		Radio188163_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio188163_activity_title);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are written on every pause, so they exist even if the
		// process is killed afterwards.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		// Teardown order: save the playlist unless a save is running, cancel the cache sync,
		// unbind both services, unregister the receivers, then drop the cached views.
		super.onStop();

		if (playlistExpandable && !Radio188163_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still in progress is unbound too, otherwise its connection would be leaked
		// when the activity stops.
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

		if (audioReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again; updateNowPlaying sets the title
		// only when trackTitleView is null, so this forces a fresh title on the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track info lookup and the blinker so neither touches this activity
		// after it is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Records the request, then checks write access to external storage. Without it a rationale or
	 * the system request is shown, using the type as request code; with it the sound is set at
	 * once. Types 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private void saveAudioWithPermission(final int type,
			final int externalAudioIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = externalAudioIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio188163.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Any answer other than OK drops the pending request, so a
									// later permission result has nothing to act on.
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingPermissionCode);
			}
		} else {
			// Permission already held: act on the stored type right away and clear the pending
			// request.
			switch (pendingPermissionCode) {
			case 1:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from saveAudioWithPermission. An empty result array means the
		// request was interrupted and is treated as a denial.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// The pending request is cleared on every result, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code showWriteSettingsDialog uses. If settings are now writable the
		// save is retried, which then also checks storage permission; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
					saveAudioWithPermission(pendingPermissionCode,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. EXPANDED status reruns the expansion;
		// SAVED reloads the file with the same one-day limit onCreate uses.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio188163_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload if older than a day
				long maxAge = 24L * 3600 * 1000;

				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before delegating; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here match the ones onCreate reads back.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the open dialog only while it is shown; otherwise the
		// last stored value is saved.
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

		// onStart binds the player and cache services and registers the three local receivers,
		// each only if not already done, then refreshes the now-playing area.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Marked as binding before bindService so a second onStart before the connection
			// arrives does not bind again.
			serviceBinding = true;

			Intent startService = new Intent(
					"net.mivorio.dev278432.app406510.audio.action.START",
					null, this, AudioService.class);
			startService.putExtra(
					"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
					AudioManager.STREAM_MUSIC);

			bindService(startService, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// bindService's return value is kept, so onStop only unbinds when the bind was
			// accepted.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Receiver for playback state, now-playing text, position, track change and error
		// broadcasts from the audio service.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(
						audioReceiver, intentFilter);
			}

		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, intentFilter);
			}
		}

		// Receiver for load, no-load, save, expand and error results from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);

			Dialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).create();

			return dlg;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog(3) builds it again and onPrepareDialog starts a new
					// lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it.
	 */
	void prepareTrackInfoDialog() {
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider and text together when its value is non-empty and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
					yearLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, restoring the offset
							// saved across rotation.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Preparing dialog 3 starts the lookup for pendingTrack: live streams use StreamInfoTask,
		// assets use AssetInfoTask on an opened file descriptor, anything else uses
		// RemoteInfoTask. Each result listener gets this activity and the track.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			prepareTrackInfoDialog();
			break;
		case 3:
			if (pendingTrack != null) {
				final AudioItem track = pendingTrack;

				if (track.type.isLiveStream()) {
					// A link equal to lastBadHtml skips the network and shows the unknown-info
					// dialog directly.
					boolean isNew = hasNewTrackInfo(track.uri);

					if (isNew) {
						StreamInfoTask.ResultListener infoListener = new Radio188163StreamInfoResultListener(this, track);
						pendingTrack = track;
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						trackInfoTask = streamTask;
						streamTask.execute(track.uri);
					} else {
						showTrackInfoDialog(track, StreamInfo.unknown());
					}
				} else {
					TrackInfoCallback infoListener = new Radio188163TrackInfoLoadedCallback(this, track);

					pendingTrack = track;
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								infoListener);
						trackInfoTask = assetTask;

						try {
							String assetPath = track.uri;
							// Example: folder "F" and uri "a.mp3" give asset path "F/a.mp3"; an
							// empty folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : "Radio188163" + "/" + "radio_playlist_" + 124;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor fd = getAssets()
									.openFd(assetPath);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;

							// The removal is posted to the handler so it runs after this prepare
							// call returns rather than inside it.
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										// hide "Getting track info..."
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								infoListener);
						trackInfoTask = remoteTask;

						remoteTask.execute(track.uri);
					}
				}
			} else {
				// No track to look up: the progress dialog is removed again on the next pass of
				// the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							// hide "Getting track info..."
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * True only for a non-null link that differs from lastBadHtml; a null link returns false.
	 */
	private boolean hasNewTrackInfo(String link)
	{
		if (link != null && !link.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the lookup state at once, then on the handler replaces the progress dialog with
	 * dialog 2, filled from the result and scrolled to the top.
	 */
	void showTrackInfoDialog(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// dismiss "Getting track info..."
					removeDialog(3);

					// ...then show new "Track Info"
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewTrackInfo(track.uri);
				}
			});
		}
	}

	/** Ends a finished lookup, as showTrackInfoDialog does first; the track info pieces call it. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/** New track info opens scrolled to the top, as in showTrackInfoDialog; the track info pieces call it. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private void updatePlayButtons(boolean isPlaying) {
		// The pause button shows only while the service plays our playlist; otherwise the play
		// button shows, so at most one of them is visible.
		if (isPlaying && isPlayingOurPlaylist())
			isPlaying = true;
		else
			isPlaying = false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The saved PLAYLIST_MODE name wins; without one it falls back to the playlist's mode, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Reads "listIndex" from the activity's own preferences, a different store from getPrefs, and
	 * defaults to the top of the list.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, and the playlist's
	 * state and current index. commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);

					if (playlist != null) {
						String name = playlist.playbackState.name();
						ed.putString("playerState", name);
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and they match; the receivers and
	 * buttons use it to ignore other playlists.
	 */
	private boolean isPlayingOurPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist other = audioService.getPlaylist();
			return playlist.matches(other);
		}

		return false;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
		// false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the pending request and offers the system write-settings screen for this package; its
	 * return arrives in onActivityResult with request code 50.
	 */
	private void showWriteSettingsDialog(final int type,
			final int externalAudioIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = externalAudioIndex;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:net.mivorio.dev278432.app406510"));
							startActivityForResult(intent,
									50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionRationale(String rationale,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	private static boolean isExternalStorageMounted() {
		String externalStatus = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStatus);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int titleId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			titleId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			titleId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			titleId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(titleId);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M no runtime grant is needed, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service maps it to.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Checks mounted storage, a playlist and a valid index, refuses live streams, and refuses
	 * ringtones without phone service; if all pass it hands the item, folder and type to
	 * SetRingtoneService. Each refusal shows its own toast.
	 */
	private void setAsSound(int externalAudioIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
                AudioItem externalAudio = null;

                if (playlist.isValidIndex(externalAudioIndex)) {
                    externalAudio = playlist.getItem(externalAudioIndex);
                }

                if (externalAudio != null) {
					if (externalAudio.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", externalAudio);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Collapses the refresh action view and cancels any pending request to expand it.
	 */
	private void hideRefreshAction() {
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh item if the menu already exists; otherwise it records the request so
	 * onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void updateNowPlaying() {
		// Only acts for our playlist: sets the title when the view is not cached, shows the
		// position or "0:00", restarts the progress loop while playing, and updates the play and
		// pause buttons.
		if (audioService != null && isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int trackPosition = audioService.getPosition();
				if (trackPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps at most one progress loop scheduled.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Brings the service into line with a newly loaded playlist. A matching but unequal service
	 * playlist has its current track carried over; a non-matching one is left alone and nothing is
	 * handed over; with no service playlist the new one is handed over directly.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist other = audioService.getPlaylist();
			if (other != null) {
				Playlist.prepare();
				if (!other.isEqualTo(this.playlist)) {
					if (other.matches(playlist)) {
						int index = other.getCurrentIndex();
						// The service's index is trusted only if its item is the one actually
						// playing; otherwise the item is searched for by identity and then by uri,
						// and -1 leaves the index unchanged.
						if (index == -1
								|| !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
							index = -1;
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								index = playlist.indexOf(current);
								if (index == -1) {
									index = playlist.indexOfUri(current.uri);
								}
							}
						}

						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}

				// The new playlist takes the service's playback state so the list shows the right
				// row as playing or paused.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

                // With no playlist the index sent is 0; otherwise it is the playlist's current
                // index as stored.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra(
						"net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
						"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
						AudioManager.STREAM_MUSIC);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio188163");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapater = recyclerView
						.getAdapter();
				if (adapater != null) {
					adapater.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingOurPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapater = recyclerView
						.getAdapter();
				if (adapater != null) {
					adapater.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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

	@Override
	public void onItemClick(int position) {
		// Negative positions come from rows without an adapter position and are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio188163");
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist
					.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem
						.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				contextMenu
						.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position; -1 is not a position and goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveAudioWithPermission(1, position);
					} else {
						showWriteSettingsDialog(1, position);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						saveAudioWithPermission(2, position);
					} else {
						showWriteSettingsDialog(2, position);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						saveAudioWithPermission(3, position);
					} else {
						showWriteSettingsDialog(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent = null;
					AudioItem track = null;

					if (playlist != null) {
						track = playlist
								.getItem(position);

						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Group 11 downloads the item and then plays it: the play intent for this position
				// is wrapped in a PendingIntent with a fresh request code from
				// RequestCodes.next(), so each wrapped intent stays distinct. A bound cache
				// service is called directly, otherwise a DOWNLOAD intent carries the same
				// request.
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int cacheRequest = RequestCodes.next();

						String title = audioItem.title;

						Intent playIntent = new Intent(
								"net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent
								.putExtra(
										"net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
										position);
						playIntent
								.putExtra(
										"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE",
										AudioManager.STREAM_MUSIC);
						if (playlist != null) {
							playIntent
									.putExtra(
											"net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
											playlist.id);
						}
						playIntent
								.putExtra(
										"net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
										Radio188163_PlaylistManager
												.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent
									.putExtra(
											"net.mivorio.dev278432.app406510.extra.TITLE",
											title);
						}
						// A second PendingIntent carries a playlist load request, so the player
						// can reload this playlist when the download finishes.
						Intent loadIntent = Radio188163_PlaylistManager
								.createLoadIntent(
										this,
										"Radio188163_playlist.json");
						PendingIntent loadPI = PendingIntent
								.getService(
										this,
										RequestCodes.next(),
										loadIntent,
										0);
						playIntent
								.putExtra(
										"net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
										loadPI);
						PendingIntent pi = PendingIntent
								.getService(
										this,
										cacheRequest,
										playIntent,
										0);
						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService
										.downloadFile(
												audioItem.uri,
												false, true, pi);
							} else {
								Intent downloadIntent = new Intent(
										"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								downloadIntent
										.putExtra(
												"net.mivorio.dev278432.app406510.extra.FROM_URI",
												audioItem.uri);
								downloadIntent
										.putExtra(
												"net.mivorio.dev278432.app406510.extra.AUTOPLAY",
												true);
								downloadIntent
										.putExtra(
												"net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
												pi);

								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio188163");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Group 12 downloads without playing, either directly or through a DOWNLOAD intent
				// with AUTOPLAY false.
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent
									.putExtra(
											"net.mivorio.dev278432.app406510.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"net.mivorio.dev278432.app406510.extra.AUTOPLAY",
											false);

							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Group 13 cancels a download, and only with a bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both start the track at this position.
			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio188163");
				break;

			case 16:
				// Groups 16 and 17 pause or stop only when this position is the current track of
				// our playlist on the service.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				// Group 18 resets the stored progress to 0; if this is the playing track, playback
				// is stopped first. The list is redrawn only when something was reset.
				boolean markedForPlaylistMode = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						markedForPlaylistMode = true;
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							markedForPlaylistMode = true;
						}
					}
				}
				if (markedForPlaylistMode) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				// Group 19 deletes the cached file, directly or through a DELETE intent when the
				// cache service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent
									.putExtra(
											"net.mivorio.dev278432.app406510.extra.FROM_URI",
											audioItem.uri);

							startService(downloadIntent);
						}
					}
				}
				break;

			case 6:
				// Group 6 stores the track and shows dialog 3, whose onPrepareDialog starts the
				// info lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(position);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private static String getAnalyticsEventName() {
		// Returns "radio_event": "Radio" lowercased plus "_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Moves the cursor, looks up the item through the adapter (so it does nothing before
	 * setupAdapter), hands the service this playlist and sends a play intent for the index. If the
	 * service is not bound yet, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem =
				adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
                int trackIndex = index;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra(
						"net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
						trackIndex);
				startService(playIntent);

				// Clearing the cached title view makes updateNowPlaying set the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores it as REPEAT_MODE, which the
	 * playlist receivers read back on load and expand. An empty or null toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String optionName = repeatMode.name();
				ed.putString("REPEAT_MODE", optionName);
				ed.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Updates this playlist and the service's playlist, which may be the same object, and stores
	 * PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist other = audioService != null ? audioService.getPlaylist() : null;
		if (other != null) {
			other.shuffleMode = shuffleMode;
		}


		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String optionName = shuffleMode.name();
				ed.putString("PLAYLIST_MODE", optionName);
				ed.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * One named preferences file for shuffle and repeat modes, separate from the activity's own
	 * preferences used for scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"net.mivorio.dev278432.app406510.AudioActivity",
				MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either forced onto the toolbar with its icon or removed entirely.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean consumed = false;

		if (!consumed) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch (itemId) {
				case R.id.repeat_mode_single:
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						consumed = true;
					}
					break;

				case R.id.repeat_mode_all:
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						consumed = true;
					}
					break;

				case R.id.repeat_mode_off:
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.OFF;
						consumed = true;
					}
					break;
			}

			if (consumed) {
				setRepeatMode(repeatMode, null);
			}
		}

		if (!consumed) {
			// the shuffle items are applied but still passed on to the superclass
			switch (itemId) {
				case R.id.shuffle_mode_on:
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;

				case R.id.shuffle_mode_off:
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;
			}
		}

		if (!consumed) {
			switch (itemId) {
				case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					consumed = true;
					break;
				case R.id.refresh:
					// Refresh saves the scroll position first, then rebuilds the playlist through
					// the manager.
					savePlaybackState();
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Radio188163");
					consumed = true;
					break;
				case R.id.share:
					// Uses the service's now-playing text unless it is empty or the "no track"
					// text, adding the uri for a remote item. Otherwise it describes the
					// playlist's current item, and as a last resort "listening to" the app name.
					String nowPlayingText = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();

						if (trackTitle != null && trackTitle.length() > 0
								&& !trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem externalAudio = audioService.getCurrentItem();
						if (externalAudio != null && externalAudio.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText = nowPlayingText + " ";
							}
							nowPlayingText = nowPlayingText + externalAudio.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to,
								AppUtils.getAppName(this, accentColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(intent);

					consumed = true;
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					consumed = true;
					break;
				default:
					break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the share text. Examples: title "Song", artist "A", description "D", no album gives
	 * "Song (A, D)". Title "Song" alone gives "Song". A remote item appends " " and its URI. With
	 * no title the URI alone is used. A non-empty result is passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String description = track.description;

				boolean foundArtist = artist != null && artist.length() > 0;
				boolean foundAlbum = album != null && album.length() > 0;
				boolean foundDescription = description != null && description.length() > 0;

				// Album only gives "Song (alb)"; album plus description gives "Song (alb, D)"; all
				// three give "Song (A, alb, D)".
				if (foundArtist || foundAlbum || foundDescription) {
					String metadata = title + " (";
					if (foundArtist) {
						metadata += artist;
						if (foundAlbum) {
							metadata += ", " + album;
						}
						if (foundDescription) {
							metadata += ", " + description;
						}
					} else {
						if (foundAlbum) {
							metadata += album;
							if (foundDescription) {
								metadata += ", " + description;
							}
						} else {
							if (foundDescription) {
								metadata += description;
							}
						}
					}
					metadata += ")";

					title = metadata;
				}

				text = title;

				if (track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else {
				// Without a title the uri stands in; a null or empty uri leaves the text empty, so
				// the caller falls back to the app name.
				title = track.uri;
				if (title != null && title.length() > 0) {
					text = track.uri;
				}
			}
		}

		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void expandPlaylist() {
		// Builds an empty playlist with this screen's folder, modes and id, stores it as the
		// manager's current playlist, and asks the manager to fill it from the four resource
		// arrays and save it afterwards. The spinner runs until PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio188163_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio188163" + "/" + "radio_playlist_" + 124;
		expander.source = (Playlist.PlaylistSource.AUTOMATIC);
		expander.shuffleMode = (getPlaylistMode());
		expander.repeatMode = (Playlist.RepeatMode.OFF);
		expander.id = (getClass().getName());
		Playlist playlist = expander.build();
		Radio188163_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio188163_track_files);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio188163_track_titles);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio188163_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio188163_track_types);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio188163_playlist.json");
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position. Pending auto-play follows the same rule as onServiceConnected: play when the
	 * service is stopped, or paused on another playlist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
					this,
					this,
					playlist,
                    R.layout.audio_list_row_radio188163);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist other = audioService.getPlaylist();
				boolean isSync = playlist.matches(other);

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !isSync) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (loadPending) {
				Playlist other = audioService.getPlaylist();
				boolean isSync = playlist.matches(other);

				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !isSync) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play it returns early; loadPending is already false on this
				// path.
				return;
			}

			loadPending = false;
		}
	}

	private void setTrackInfo(AudioItem currentTrack, StreamInfo streamInfo) {
		// Without stream data only the title and description are filled; the other fields become
		// empty strings, which hides their sections in the dialog.
		if (streamInfo == null || streamInfo == StreamInfo.unknown()) {
			trackInfoTitle = currentTrack.title;
			trackInfoShoutcast = "";
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = currentTrack.description;
			return;
		}

		final String LINE_END = System.getProperty("line.separator");

		// A song title from the stream is added under the track title after two line separators;
		// an empty song title leaves the track title alone.
		trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
				currentTrack.title + LINE_END + LINE_END + streamInfo.getSongTitle() :
				currentTrack.title;

		// Five lines: online or offline status (status 0 means offline), current and unique
		// listeners, peak, maximum and bitrate.
		trackInfoShoutcast = getString(
				streamInfo.status != 0 ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline) +
				LINE_END +
				getString(R.string.metadata_current_listeners,
						Integer.valueOf(streamInfo.currentListeners),
						Integer.valueOf(streamInfo.uniqueListeners)) +
				LINE_END +
				getString(R.string.metadata_peak_listeners,
						Integer.valueOf(streamInfo.peakListeners)) +
				LINE_END +
				getString(R.string.metadata_max_listeners,
						Integer.valueOf(streamInfo.maxListeners)) +
				LINE_END +
				getString(R.string.metadata_bitrate,
						Integer.valueOf(streamInfo.bitrate));
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = currentTrack.description;
	}

	/**
	 * Reconciles cache records with files on disk and with the current playback in the background.
	 * It returns whether the list needs redrawing, and onPostExecute redraws unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio188163 radio;

		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				Boolean needsRefresh = (Boolean) result;

				if (needsRefresh && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Reads the activity's playlist and services through the radio field, so that field
			// must be set before execute.
			boolean needToRefreshAdapter = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					// update the cache state for streaming
					boolean isSyncWithPlaylist =
							radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentTrack = isSyncWithPlaylist ?
							radio.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = radio.playlist.size();

					// The loop checks isCancelled on each pass, so cancel(true) from onStop ends
					// it early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String key = audioItem.uri;
						boolean isStreamOfTrack = audioItem.isSameAs(currentTrack);

						// update adapter if cache state has changed
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							// A record flagged as cached whose file is gone loses the flag. A
							// DOWNLOADED record gains the flag if its file exists or drops to NONE
							// otherwise; either way the list is redrawn.
							if (cacheItem.cached) {
								boolean exists = storageReady
										&& radio.isCachedFilePresent(cacheItem.fileName);
								if (!exists) {
									radio.audioCacheService.setItemFlag(key, false);
									needToRefreshAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasOfflineCopy = storageReady
										&& radio.isCachedFilePresent(cacheItem.fileName);
								if (hasOfflineCopy) {
									radio.audioCacheService.setItemFlag(key, true);
								} else {
									radio.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
								}
								needToRefreshAdapter = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items start downloading once downloads are allowed. A PLAYING
							// or STREAMING record that is not the service's current track of this
							// playlist becomes STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									radio.audioCacheService.downloadDefault(audioItem.uri);
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSyncWithPlaylist || !isStreamOfTrack)) {
								radio.audioCacheService.setItemStatus(key,
										CacheItem.CacheState.STOPPED);
								needToRefreshAdapter = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isSyncWithPlaylist && isStreamOfTrack) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.PLAYING);
								}
								needToRefreshAdapter = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(key,
										CacheItem.CacheState.PAUSED);
								needToRefreshAdapter = true;
							}
						}
					}
				} else {
					// update the cache state for offline playback
					int itemCount = radio.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String key = audioItem.uri;

						// update adapter if cache state has changed
						if (radio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								boolean exists = storageReady
										&& radio.isCachedFilePresent(cacheItem.fileName);
								if (!exists) {
									radio.audioCacheService.setItemFlag(key, false);
									needToRefreshAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = storageReady
										&& radio.isCachedFilePresent(cacheItem.fileName);
								if (exists) {
									radio.audioCacheService.setItemFlag(key, true);
								} else {
									radio.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
								}
								needToRefreshAdapter = true;
							}
						}
					}
				}
			}

			return needToRefreshAdapter;
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen rather than waiting
	 * behind it.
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

	private Toast toast = null;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing our playlist.
			String action = intent.getAction();

			// make sure the broadcasted event is for us
			if (!isPlayingOurPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra(
						"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

				// Maps each playback state to the controls; the list is redrawn after any state
				// change so row indicators follow.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView
								.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) Radio188163.this
								.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView
								.setVisibility(View.VISIBLE);
					}
					// Clears the title when stopping unless it already shows the "no track" text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView
								.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 and shows "0:00".
					int position = intent
							.getIntExtra(
									"net.mivorio.dev278432.app406510.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent
							.getIntExtra(
									"net.mivorio.dev278432.app406510.extra.SEEK_POSITION",
									0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" text. When the service is stopped and the
				// title already shows something other than that, the new text is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR"
					.equals(action)) {
				String message = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Stored first, so it is saved and restored even when no title view exists yet.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or its playlist matches the old one, so the new copy may take its place.
				boolean isPlaylistSame = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(
								playlist)))
					isPlaylistSame = true;

				// The stored repeat mode defaults to OFF and the shuffle mode comes from
				// getPlaylistMode; both override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio188163_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					setupAdapter();

					// The loaded playlist is saved again right away, now carrying the applied
					// modes and synced position.
					savePlaylist();

					if (isPlaylistSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updateNowPlaying();

					// check for pause blinker
					if (audioService != null && isPlayingOurPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						switch (state) {
						case Paused:
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaylistSame = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(
								playlist)))
					isPlaylistSame = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio188163_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);

					setupAdapter();

					// Unlike LOADED there is no save here; expandPlaylist already asked the
					// manager to save after expanding.
					if (isPlaylistSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio188163.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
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
}
