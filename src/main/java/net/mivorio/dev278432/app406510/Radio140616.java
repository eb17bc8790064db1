/*
 * Shows a radio playlist in a list and drives playback by binding to AudioService and sending it
 * intents, while also binding AudioCacheService for per-track downloads. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio140616_PlaylistManager, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. The two service connections, AudioServiceReceiver and progressUpdater
 * keep the control bar (track title, elapsed time, play/pause buttons) in step, sharing state
 * through fields such as playlist, audioService, initialLoad and autoPlayTrack. Bindings and
 * receivers are created in onStart and released in onStop, so their callbacks arrive only between
 * the two. Context-menu sound actions run a permission chain keyed by permissionRequestCode and
 * permissionItemId, and track details are fetched by tasks and shown in managed dialogs 2 and 3.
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

public class Radio140616 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable hands it
	 * this activity and the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	private static boolean defaultEnabled = true;

	/**
	 * Updated only when onToolbarSwatchReady gets a swatch other than -1; the same colour is
	 * painted onto the music_controls layout.
	 */
	private int toolbarSwatch;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId, and the share
	 * texts use it for the app-name fallback.
	 */
	int iconId = -1;

	/**
	 * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the list position
	 * it is for, with -1 meaning none. trySetSound and requestSettingsPermission set both, and
	 * each permission outcome or dialog dismissal resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * showToast creates this once and then only changes its text, so each message reuses one Toast
	 * object.
	 */
	private Toast toast = null;

	/**
	 * controlColor tints the play, pause and stop icons and colours the title and time texts;
	 * applyToolbarColors replaces the default, and tintColor is derived from it.
	 */
	private int controlColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags control which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 3.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Controls whether the context menu offers share (group 4) and whether that group is acted on.
	 */
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick; the tick sets visibility from the old value before flipping
	 * it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Captured from the default display in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start so recreation does
	 * not replay it; -1 means none. onServiceConnected or refreshList consumes it, whichever first
	 * sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * cacheSession is set to null when the cache service disconnects.
	 */
	private CacheSession cacheSession;

	// Toggles the current time text so that it blinks while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and schedules itself again one second later only while the
	 * service reports playing, so the chain stops by itself on pause or stop. A position of -1 is
	 * shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
					// The repost goes on the seek bar when one exists and on the time text
					// otherwise; updateNowPlaying removes any pending run before posting, so only
					// one chain runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A swatch of -1 leaves the control bar background alone, and the text colour is always passed
	 * on, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		// Re-tinting runs even when no swatch arrived, so the controls pick up the toolbar text
		// colour either way.
		applyToolbarColors(bodyTextColor);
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
		return getString(R.string.Radio140616_activity_title);
	}

	/**
	 * Bound in onStart and in playTrack; its callbacks update the controls and reconcile this
	 * screen's playlist with the one the service holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is reached through a reference held by the binder, and get() may return
			// null, which is why the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// Reconnecting while this playlist is paused restarts the blinking time text at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// A service with no playlist or an empty one simply adopts ours. If it already holds a
			// matching list, this screen adopts the service's instance instead, so both sides
			// share one object and its current index, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// && binds tighter than ||, so playback may start when the service is stopped, or
				// paused on a different playlist. Paused on this same playlist gives false, so a
				// paused session is never replaced by auto-play.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An explicit autoPlayTrack wins over the initial-load default of track 0; both
				// flags are cleared here, so auto-play happens at most once per load even when
				// canStart is false.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else if (initialLoad) {
					if (canStart) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart; case 11 and the other cache actions call the service directly only while
	 * this is connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// On each connection the service's current file is set first, then the file named for
			// this screen is loaded if the service finds it.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio140616_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	private AudioService audioService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio140616.CacheSyncTask cacheSyncTask;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track-info dialog state, pending fetch and refresh flags so onCreate can rebuild
	 * the same screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is running; its presence on restore makes
		// onCreate treat a track-info dialog as open.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the last stored value is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		// These flags restore a refresh spinner that was requested before the options menu
		// existed, and whether the refresh item is offered at all.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * onCreate inflates the controls, sets up the list, restores saved state, works out whether to
	 * auto-play, and either starts a playlist load or expand or builds the playlist at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio140616_activity_title);

		// The stub is inflated with radio_controls. setInflatedId(View.NO_ID) keeps the id
		// the layout gives its root. A null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, and the listener is set only when the
		// view exists, so a layout without a button leaves it null.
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
		// The fixed-size hint tells RecyclerView that content changes do not alter its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconId == -1) {
			iconId = AppUtils.getAppNameResId(this);
		}

		// True when the track-info dialog was showing or a fetch was pending at save time; it
		// forces the playlist to be reloaded with no age limit below.
		boolean trackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoDialog = true;
			}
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read only on a fresh start, so a rotation does not play the requested
			// track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh start that did not come from the notification plays track 0 once the
		// playlist and service are both ready.
		initialLoad = savedInstanceState == null && !fromNotification;

		// When the manager is idle, start a load or build the list now; when it is busy, leave the
		// playlist unset and wait for its broadcasts.
		if (!Radio140616_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio140616_track_types, R.array.Radio140616_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;

				// A cached playlist older than a day is expanded again; while track info is shown, it always is
				long maxAge = 0;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; a maxAge of 0 is passed whenever a
				// track-info dialog is involved.
				if (!showingTrackInfo && !trackInfoDialog) {
					maxAge = 86400000L; // 1 day
				}
				loadPlaylist(maxAge);
			}
			else {
				// The non-expandable path builds the playlist synchronously from the four resource
				// arrays, with shuffle from preferences, repeat off and the class name as id, then
				// fills the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio140616/radio_playlist_101";
				Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio140616_track_files, R.array.Radio140616_track_titles, R.array.Radio140616_track_descriptions, R.array.Radio140616_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				refreshList();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable flag and refresh action
			// are still recomputed; after recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio140616_track_types, R.array.Radio140616_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand shows the spinner; if the menu is not built yet,
			// showRefreshProgress defers it.
			if (Radio140616_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front, matching
		// the STREAM_MUSIC player type sent to the service.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 derives control colours from the toolbar theme before any swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Picks controlColor and tintColor, then applies controlColor to the controls that exist.
	 * Example: -1 with a toolbar_theme attribute that resolves to 0 keeps the previous
	 * controlColor, 0xdfffffff on first use.
	 */
	private void applyToolbarColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlColor = bodyTextColor;
			}
		}
		else {
			controlColor = bodyTextColor;
		}
		// tintColor starts as controlColor and is replaced by the themed accent only when
		// toolbar_theme resolves.
		tintColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its colour with controlColor.
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(controlColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(controlColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the exact MEDIA_MOUNTED state counts, so read-only or removed storage returns false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The share item is forced into the toolbar when showShareAction is set and removed otherwise.
	 * The refresh item is kept, and remembered for the spinner, only when needRefreshAction is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		// A spinner requested before the menu existed (progressWhenReady) is started now that
		// refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's three-argument variant with the inflater, rather than the
		// framework's single-argument method.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view; with no menu yet it sets progressWhenReady so
	 * onCreateOptionsMenu starts it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItem progressItem = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(progressItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Always clears progressWhenReady, so a spinner that was deferred and then cancelled is not
	 * started when the menu appears.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Reads the player type, binds both services if not already bound or pending, registers the
	 * three local receivers, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and the STREAM_MUSIC player type;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// The flag stores bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140616.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters them and sets
		// them to null, giving one registration per visible period.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// After a fresh create audioService is still null here, so this does nothing until
		// onServiceConnected calls it again.
		updateNowPlaying();
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED starts a new expand and SAVED
	 * starts a load with a one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio140616_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The list position and playback snapshot are saved on every pause, and the retain flag set by
	 * onRetainCustomNonConfigurationInstance is reset.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Set only in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist, cancels background work, stops the time display, unbinds both services
	 * and unregisters the receivers, pairing everything onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// A save is skipped while the manager is saving or expanding, so two writes of the
		// playlist file are never started together.
		if (playlistExpandable && !Radio140616_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the sync loop end early, since it checks isCancelled each iteration, and
		// onPostExecute skips the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
			timeCurrent.removeCallbacks(progressUpdater);
		}
		// A bind that has not connected yet must still be undone, so either flag triggers
		// unbindService.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service reference is dropped with the binding, so later cache actions use the
		// startService intent paths instead.
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes updateNowPlaying set the title again after the next
		// start, since it does so only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A running track-info fetch is cancelled and the pending track and service reference are
	 * cleared before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The content ad is reloaded into the same container onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Refreshes title, time and buttons only when the service holds this screen's playlist. With
	 * no track it shows "0:00"; while playing it restarts the one-second progressUpdater chain.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title comes from the service only when no title view is cached, that is,
				// first after onStop or playTrack cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int milliSecs = audioService.getPosition();
				String format;
				if (milliSecs != -1) {
					format = TimeFormatter.format(milliSecs);
				}
				else {
					format = "0:00";
				}
				setTimeText(format);
				// Any pending updater run is removed before posting, so repeated calls keep a
				// single one-second chain.
				if (audioService.isPlaying()) {
					if (timeCurrent != null) {
						timeCurrent.removeCallbacks(progressUpdater);
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playMode = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playMode) {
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
			if (playMode) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The blinker's runnable flips the time text between visible and invisible until stopped.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Visibility is restored after stopping, so the time is never left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the seek bar to 0 when it exists and the time text to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Dispatches the control-bar buttons; each service action is sent as an intent with
	 * startService, and the intent's action name comes from the bound service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {

			int buttonId = v.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service starts at the playlist's current index, or 0 when there is no
					// playlist.
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio140616");
				}
			}
			else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (buttonId == R.id.prev) {
				// isPlayingThisPlaylist is true only with a non-null service, so audioService is
				// safe to use in this branch.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					// When the service is on another list, previous and next only move this
					// playlist's current index and redraw the rows; nothing plays.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (buttonId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any other current mode counts as not
				// sequential and becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
			}
			else if (buttonId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or a null repeatMode counts as OFF, so the first tap gives ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					}
					default: {
						break;
					}
				}
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when processed is set and otherwise defers to the base class; the shuffle cases
	 * leave processed false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			// Menu-driven mode changes pass a null message, so no toast appears.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			// The list scroll position is saved before expanding so refreshList can restore it
			// when the expanded list arrives.
			case R.id.refresh: {
				processed = true;
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio140616");
				break;
			}
			case R.id.goto_current_track: {
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share: {
				processed = true;

				// Share text comes first from the service's now-playing text, then from this
				// playlist's current item, and finally from the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					shareText = audioService.getNowPlayingText();
					// Empty text or the no_track placeholder is dropped. Example: "Song" becomes
					// listening_to("Song"), and a remote current item then appends a space and its
					// uri.
					if (shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, shareText);
					}
					else {
						shareText = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when no track is active in the service but this playlist has a
					// current index.
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildListeningText(audioItem);
				}
				// If nothing produced text, the listening_to string is built around the app name
				// from iconId.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's, stores its enum
	 * name under PLAYLIST_MODE for getPlaylistMode to read back, and shows the message only if
	 * non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// commit() writes synchronously, so the stored mode is already in place when the next
		// getPlaylistMode call reads it.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat, except the service receives it through
	 * setRepeatMode; the name goes under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
				String modeName = mode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty text shows nothing.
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
	 * Each entry's item id is the list position and its group id selects the action: 6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the same pair.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem audioItem = playlist.getItem(itemPosition);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info is offered only for a non-null item; a null item still gets the sound
				// and share entries under a generic header.
				contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, as hasTelephony decides.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the position from the item id and the action from the group id, and returns true for
	 * every group handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemIndex = item.getItemId();

		// An item id of -1 carries no list position and goes straight to the base class.
		if (itemIndex != -1) {
			final int menuGroup = item.getGroupId();

			AudioItem audioItem = null;

			// Group 6 stores the item as pendingTrack and shows dialog 3, whose onPrepareDialog
			// starts the fetch.
			if (menuGroup == 6) {
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
			}

			switch (menuGroup) {
				case 1: {
					if (ringtoneEnabled) {
						// Writing system settings is granted first; trySetSound then checks
						// storage permission, so a sound change may pass through two permission
						// steps.
						if (canWriteSettings()) {
							trySetSound(1, itemIndex);
						} else {
							requestSettingsPermission(1, itemIndex);
						}
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							trySetSound(2, itemIndex);
						} else {
							requestSettingsPermission(2, itemIndex);
						}
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							trySetSound(3, itemIndex);
						} else {
							requestSettingsPermission(3, itemIndex);
						}
					}
					break;
				}

				// Shares one item's buildListeningText, with the app-name fallback when that is
				// empty, and toasts when the playlist or item is missing.
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String shareText = buildListeningText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				}

				case 11: {
					// Download the track, then play it
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						// Only downloadable items that are not live streams are downloaded before
						// playing.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the play intent and the nested load intent
							// are not merged with other pending intents of matching shape.
							int returnCode = RequestCodes.next();
							Playlist theList = playlist;
							String trackTitle = audioItem.title;
							Intent runIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
							runIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
							runIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (theList != null) {
								runIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", theList.id);
							}
							runIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio140616_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								runIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
							}

							// The nested pending intent asks the playlist manager to load this
							// screen's saved playlist file, giving the playback service a way to
							// restore the list when the play intent fires.
							Intent loadCurrentIntent = Radio140616_PlaylistManager.createLoadIntent(this, "Radio140616_playlist.json");
							runIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadCurrentIntent, 0));

							PendingIntent runPlaylist = PendingIntent.getService(this, returnCode, runIntent, 0);
							if (runPlaylist != null) {
								// When bound, the cache service receives the play PendingIntent to
								// fire after download; otherwise a DOWNLOAD intent with AUTOPLAY
								// true carries it.
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false, true, runPlaylist);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", runPlaylist);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio140616");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// Download only
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						// Download without playing, with the same downloadable and non-live
						// checks; AUTOPLAY is false on the intent path.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								cacheService.downloadDefault(audioItem.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs a bound cache service; without one this group does nothing.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(itemIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio140616");
					break;
				}

				case 16: {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case 18: {
					// Play from the beginning
					if (audioService != null && playlist != null) {
						// Restart from the beginning: the current track of a shared playlist is
						// stopped and its stored progress set to 0; any other item only has its
						// progress reset, which needs the cache service. The rows are redrawn only
						// if something changed.
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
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
				}

				// Deletes the cached file, directly when bound and through a DELETE intent
				// otherwise.
				case 19: {
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}

				// Unknown groups go to the base class and return its answer instead of true.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request, then starts the sound change if storage write is granted.
	 * Otherwise it explains first when the platform asks for a rationale, or requests directly
	 * with the type as request code, so onRequestPermissionsResult can map 1, 2 or 3 back.
	 */
	private void trySetSound(int type, int itemIndex) {
		permissionRequestCode = type;
		permissionItemId = itemIndex;
		// Storage write permission is checked separately from the system-settings permission
		// checked by the caller.
		boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (granted) {
			switch (type) {
				case 1: {
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// A request satisfied at once clears the pending values straight away.
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is read from the field when OK is pressed,
								// which still holds the type set at the start of this call.
								ActivityCompat.requestPermissions(Radio140616.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okListener, cancelListener);
			}
			else {
				// The type itself is the request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	/**
	 * Stores the pending request and asks the user to open the write-settings screen; the result
	 * comes back to onActivityResult with request code 50, which then calls trySetSound.
	 */
	private void requestSettingsPermission(int type, final int itemIndex) {
		permissionRequestCode = type;
		permissionItemId = itemIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names this app's own package, so the settings screen opens
						// on its entry.
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						permissionItemId = -1;
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionItemId = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Before Android M the settings permission is granted at install time, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * For request code 50 it retries the stored sound change if writing settings is now allowed,
	 * and otherwise drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both pending values must still be set; a cancelled dialog has already reset them to -1.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					trySetSound(permissionRequestCode, permissionItemId);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by trySetSound; a grant starts the stored
	 * item's change, and a denial does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, including codes handed to the base
		// class.
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	/**
	 * Runs the checks in order (storage mounted, playlist present, valid index, not a live stream,
	 * telephony for ringtones), toasting and returning at the first failure, then hands item,
	 * folder and type to SetRingtoneService.
	 */
	private void startSetRingtone(int itemIndex, int soundType) {
		if (!isStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			boolean hasItem = playlist.isValidIndex(itemIndex);
			if (hasItem) {
				audioItem = playlist.getItem(itemIndex);
			}
			if (audioItem != null) {
				// Live streams cannot become sounds; the message names the sound type from
				// getRingtoneTypeName.
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				else {
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The folder is passed with the item because the track's uri may be relative
					// to it, as with the asset path built in onPrepareDialog.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts.
	 */
	private String getRingtoneTypeName(int soundType) {
		String typeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			// Any other type throws; every caller in this class passes one of the three constants.
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	/**
	 * Applies playback-service broadcasts to the control bar and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// another playlist's playback never changes these controls.
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws for a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Stopping resets the progress and clears the title, unless the title is the
					// no_track placeholder.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Pausing shows the play button and blinks the frozen time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0.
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
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// While stopped, non-empty text blanks the title unless it currently shows
					// no_track, matching what the Stopped state does.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves it unchanged.
				String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

		}
	}

	/**
	 * Applies playlist-manager results: a loaded or expanded list replaces this screen's playlist,
	 * a failed load starts an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so this compares the service's playlist
				// with the old local one.
				boolean makeCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The stored repeat and shuffle preferences are reapplied to the new list before
				// it reaches the service.
				Playlist newList = Radio140616_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved straight back; the expanded branch skips this because
					// the expand intent already asked for saving.
					savePlaylist();
					if (makeCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that produced nothing falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded case, ending with the spinner hidden.
				boolean makeCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio140616_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (makeCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
				// changes the screen.
				String extra = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();

							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newList) {
		// With no service or no new list nothing happens; a service with no playlist just receives
		// the new one.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();
				// Both callers assign playlist = newList first, so this compares the service's
				// list with the new one.
				if (!oldList.isEqualTo(playlist)) {
					// A service list that neither equals nor matches the new list is left in
					// place, and the new list is not handed over.
					if (!oldList.matches(newList)) {
						return;
					}
					// The old index is kept if it still points at the service's current item;
					// otherwise the item is searched for in the new list, first as an item and
					// then by uri. Example: old index 3 while the playing item sits at 5 in the
					// new list gives 5.
					int currentIndex = oldList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							currentIndex = newList.indexOf(oldItem);
							if (currentIndex == -1) {
								currentIndex = newList.indexOfUri(oldItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that is not valid (such as -1) leaves the new list's own current
					// index unchanged.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state, so rows and saved state
				// report it correctly.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Row taps play the tapped track and log a Play event.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio140616");
	}

	/**
	 * Sets the current index, then sends a play intent for that index; the item is read from the
	 * adapter, so nothing plays when the adapter lacks that position or no service is bound.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(itemIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying write the new track's title.
			trackTitleView = null;
			// When the service is not bound yet, binding with the same play intent lets
			// onServiceConnected refresh the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Fills the list from playlist, restores the saved scroll position, then runs the one-time
	 * auto-play check.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// This activity is passed three times, as the adapter's context and its two listener
			// interfaces.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140616));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Same start rule as onServiceConnected: play only if the service is stopped, or
			// paused on another list. autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play, only the first load plays track 0; initialLoad is
				// cleared only after a playlist and service have both been seen.
				if (!initialLoad) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			initialLoad = false;
		}
	}

	/**
	 * The track-info dialog's contents, filled by the fetch callbacks, saved across recreation and
	 * drawn by prepareTrackInfo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Saves the list position and a playback snapshot to this activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row (-1), position 0 is stored.
			if (position == -1) {
				position = 0;
			}
			// getPreferences is per activity, unlike getPrefs, which the shuffle and repeat modes
			// use.
			SharedPreferences stateData = getPreferences(Context.MODE_PRIVATE);
			if (stateData != null) {
				SharedPreferences.Editor editor = stateData.edit();
				if (editor != null) {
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

	/**
	 * Scrolls to the stored row, or to 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences stateData = getPreferences(Context.MODE_PRIVATE);
		if (stateData != null) {
			int position = stateData.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Asks the playlist manager to load this screen's playlist file; it replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadCurrentIntent = new Intent("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.LOAD", null, this, Radio140616_PlaylistManager.class);
		loadCurrentIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140616_playlist.json");
		// onCreate sends a one-day limit normally and 0 when track info was involved; onRestart
		// sends one day.
		loadCurrentIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadCurrentIntent);
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent starts,
	 * and the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent saveCurrentIntent = new Intent("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.SAVE", null, this, Radio140616_PlaylistManager.class);
		saveCurrentIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140616_playlist.json");
		Radio140616_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveCurrentIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying folder, modes and id, then asks it to fill
	 * it from the four resource arrays and save the result.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio140616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140616_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio140616/radio_playlist_101";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The seed list is built without tracks, so the manager's expand supplies every track.
		Radio140616_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140616_track_files);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140616_track_titles);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140616_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140616_track_types);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio140616_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Order of preference: stored PLAYLIST_MODE, this playlist's mode, the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the stored text is not an exact ShuffleMode name; setPlaylistMode
		// writes only such names.
		if (storedMode != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stored REPEAT_MODE or OFF; unlike shuffle, the current playlist is never consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * A named preferences file, separate from the per-activity file that saveListState writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The time view is looked up on first use; a layout without it silently ignores updates.
	 */
	private void setTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Returns "radio_event": "Radio" lower-cased plus "_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Radio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	/**
	 * Builds the managed dialogs: 2 shows the track details and 3 is a cancelable progress dialog
	 * for the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnValue = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so prepareTrackInfo can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				returnValue = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			}
			// Dialog 3's fetch starts in onPrepareDialog, not here, so it runs on each show.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				returnValue = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task, forgets the pending item and discards the
				// dialog, so the next show builds and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				returnValue = super.onCreateDialog(id);
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Managed-dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfoView;
	private String statusText;

	/**
	 * Receives a live stream's info and shows it in dialog 2, building the listener lines from
	 * StreamInfo.
	 */
	void showTrackInfo(final AudioItem theTrack, final StreamInfo info) {
		infoTask = null;
		pendingTrack = null;
		// The dialog work is posted to handler, which was created with the activity, so it runs on
		// the activity's thread whichever thread the callback came from.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast;
					// An unknown result falls back to the stored title with no listener section.
					if (info != null && info != StreamInfo.unknown()) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = theTrack.title + nl + nl + info.getSongTitle();
						}
						else {
							trackInfoTitle = theTrack.title;
						}
						// A status of 0 reads as offline, anything else as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = theTrack.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked, so prepareTrackInfo hides those sections
					// for streams.
					trackInfoDescription = theTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A stream that gave no info has its uri recorded in lastBadHtml, so the next
					// request shows the basic dialog without fetching again.
					if ((info == null || info == StreamInfo.unknown()) && isNewHtml(theTrack.uri)) {
						lastBadHtml = theTrack.uri;
					}
				}
			});
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void stopTrackInfoLoading() {
		infoTask = null;
		pendingTrack = null;
	}

	/** New trackInfo fields are shown from the top, as the fetch results set them. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The last live-stream uri whose fetch gave no info; isNewHtml compares against it.
	 */
	volatile String lastBadHtml;

	/**
	 * False for a null uri and for the last recorded uri; true otherwise.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service resolves.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it
	 * for dialog 2.
	 */
	void prepareTrackInfo() {
				// Does nothing unless the dialog is flagged as showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {

						String value;
						TextView text;
						View headerView;
						View lineView;

						text = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (text != null) {
							// An empty or missing title shows the track_has_no_title text instead.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								value = trackInfoTitle;
							}
							else {
								value = getString(R.string.track_has_no_title);
							}
							text.setText(value);
						}
						headerView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, stream and description each show heading, divider
						// and text only when non-empty, and hide all three otherwise.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							value = trackInfoArtist;
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(value);
								text.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						headerView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							value = trackInfoAlbum;
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(value);
								text.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						headerView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							value = trackInfoYear;
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(value);
								text.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							value = trackInfoShoutcast;
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(value);
								text.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						headerView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							value = trackInfoDescription;
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(value);
								text.setVisibility(View.VISIBLE);

								// Scroll is restored after layout by posting, and only when a
								// description is present.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

				}
	}

	/**
	 * Dialog 2 is filled from the stored fields; dialog 3 starts the fetch that will replace it
	 * with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				prepareTrackInfo();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				// The fetch kind follows the item: stream info for live streams, tag info for
				// assets, remote info otherwise.
				AudioItem audioItem = pendingTrack;
				if (audioItem != null) {

					final AudioItem audioTrack = audioItem;
					if (audioItem.type.isLiveStream()) {
						// A stream already known to give no info skips the fetch and shows the
						// basic dialog at once.
						if (isNewHtml(audioItem.uri)) {
							pendingTrack = audioItem;
							final StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(audioTrack, streamInfo);
								}
							};
							StreamInfoTask task = new StreamInfoTask(streamCallback);
							infoTask = task;
							task.execute(new String[]{ audioItem.uri });
						}
						else {
							showTrackInfo(audioItem, StreamInfo.unknown());
						}
					}
					else {
						pendingTrack = audioItem;
						// The callback clears the task, drops dialog 3, fills the fields from the
						// result or falls back to the item's title with blanks, and shows dialog
						// 2.
						final TrackInfoCallback taskResult = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								infoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
								if (trackInfo != null) {
									trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioTrack.title;
									trackInfoAlbum = trackInfo.album;
									trackInfoArtist = trackInfo.artist;
									trackInfoYear = trackInfo.year;
								}
								else {
									trackInfoTitle = audioTrack.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = audioTrack.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// Assets are opened by path here and the descriptor is passed to the task.
						if (audioTrack.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(taskResult);
							infoTask = task;
							try {
								String uri = audioTrack.uri;
								// Example: folder "Radio140616/radio_playlist_101" with uri
								// "a.mp3" opens "Radio140616/radio_playlist_101/a.mp3"; an empty
								// folder leaves the uri as is.
								String folder = playlist != null ? playlist.folder : "Radio140616/radio_playlist_101";
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e) {
								// A failed open clears the fetch and removes the progress dialog
								// through the handler, once preparation has returned.
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(taskResult);
							infoTask = task;
							task.execute(new String[] { audioTrack.uri });
						}
					}

				}
				else {
					// With no pending item, as after a recreation with nothing stored, the
					// progress dialog is removed through the handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}

	}

	/**
	 * Set when dialog 2 opens and cleared by its OK and cancel; saved and restored across
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch; cancelled by dialog 3's cancel and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Non-null while a fetch is pending; saved as a parcelable so a recreated screen knows a fetch
	 * was in progress.
	 */
	AudioItem pendingTrack;

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only with a service, a playlist, and a service playlist that this one matches.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView timeCurrent;
	private SeekBar seekBar;
	private Playlist playlist;
	private boolean initialLoad;
	private boolean playlistExpandable;

	/**
	 * The same listener serves OK and Cancel, telling them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
	   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared with
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and,
	 * when a playback service is bound, with its playback state; returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground and onPostExecute read through it.
		 */
		Radio140616 activity;

		@Override
		protected final Object doInBackground(Object[] noParams) {
			boolean changed = false;

			// Nothing is done without a playlist and a bound cache service; the result is then
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// For a different playlist the current item is AudioItem.empty(), so no row
					// counts as the one playing.
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameUri = audioItem.isSameAs(currentItem);
							// Only items the cache service tracks have their records checked.
							if (activity.cacheService.isTracked(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								// A flagged item stays flagged only with its file present.
								// A downloaded item becomes flagged under those conditions and is
								// reset to NONE otherwise.
								if (item.cached) {
									if (!activity.isCachedFilePresent(item.fileName)) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFilePresent(item.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued items start downloading only when NetworkState allows it
								// and the item is downloadable and not live.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadDefault(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameUri)) {
									// A row still marked playing or streaming that is not the
									// service's current item is reset to STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service's own state.
							if (samePlaylist && sameUri) {
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									}
									else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped service writes no state for its current item.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, playingState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the file checks run: flags are cleared for
					// missing files, and DOWNLOADED records become flagged or reset to NONE.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.cached) {
									if (activity.isCachedFilePresent(item.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFilePresent(item.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the raw AsyncTask result back.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item: its title with album, artist and year in parentheses,
	 * then the uri for remote items, all wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				String name = audioItem.album;
				String plays = audioItem.artist;
				String duration = audioItem.year;
				boolean hasName = name != null && name.length() > 0;
				boolean hasPlays = plays != null && plays.length() > 0;
				boolean hasDuration = duration != null && duration.length() > 0;
				// The locals name, plays and duration hold album, artist and year; empty parts are
				// skipped. Example: "Song" with no album, artist "Band" and year "1999" gives
				// "Song (Band, 1999)".
				if (hasName || hasPlays || hasDuration) {
					text += " (";
					if (hasName) {
						text += name;
						if (hasPlays) {
							text += ", " + plays;
						}
						if (hasDuration) {
							text += ", " + duration;
						}
					}
					else {
						if (hasPlays) {
							text += plays;
							if (hasDuration) {
								text += ", " + duration;
							}
						}
						else if (hasDuration) {
							text += duration;
						}
					}
					text += ")";
				}
				// Remote items append a space and their uri after the title text.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
				shareText = text;
			}
			else {
				// With no title, the uri alone is used when non-empty.
				text = audioItem.uri;
				if (text != null && text.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		// An item with neither title nor uri, or a null item, gives "" so callers can substitute
		// the app-name text.
		return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
	}
}
