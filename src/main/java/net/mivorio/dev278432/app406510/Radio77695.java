/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, previous
 * and next. A fixed playlist is built in onCreate straight from resource arrays, while an
 * expandable one is requested from Radio77695_PlaylistManager and arrives through a static holder
 * plus a local broadcast handled by PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes each of these, so all receiver
 * and binding state lives between those two calls. Row context menus open track-info dialogs,
 * sharing, downloads and a ringtone flow that passes through write-settings and storage permission
 * steps.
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
 * Handles its own control buttons, row clicks and row context menus; the activity keeps its own
 * playlist object and compares it with the service's list through matches() to decide whether
 * service state belongs to this screen.
 */
public class Radio77695 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{

	/**
	 * -1 means not resolved yet; onCreate fills it once from AppUtils, and it feeds the app-name
	 * fallback in share texts.
	 */
	int appDisplayId = -1;
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77695_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty
	}

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) held while the write-settings
	 * screen or permission dialogs are open; -1 means nothing pending, and each outcome resets it
	 * together with pendingItemIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index the pending ringtone request applies to, read back in
	 * onRequestPermissionsResult and onActivityResult.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playbackStreamType = PlayerType.STREAM;
	/**
	 * The list the screen shows; null until built or loaded, and replaced by the service's own
	 * instance when onServiceConnected finds the two match, so both then share one current index.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;

	private CacheSession cacheSession;

	/**
	 * Starting text and accent colors, kept until applyToolbarColors computes values from the
	 * theme or a swatch.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Stays 0 until onToolbarSwatchReady delivers a background other than -1.
	 */
	private int toolbarColor;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A bgColor of -1 leaves the controls strip untouched; textColor is passed on, where -1 again
	 * means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Derives the text color (argument, or the toolbar theme's text color when the argument is -1)
	 * and an accent from it, then tints the play, pause and stop icons and colors the title and
	 * elapsed-time text; each view is null-checked because the controls come from a ViewStub.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// If the toolbar_theme attribute resolves to 0, toolbarTextColor keeps its previous
			// value.
			final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
		}
		else
			toolbarTextColor = textColor;

		// Starts the accent equal to the text color so that, without a toolbar theme, the accent
		// matches the text.
		toolbarAccentColor = toolbarTextColor;
		final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarTextColor);
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(toolbarTextColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(toolbarTextColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Writes the mode to three places, the service, the local playlist and the REPEAT_MODE
	 * preference, so getRepeatMode can reapply it to playlists loaded later; the toast appears
	 * only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String whatItDoes) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so a playlist loaded right after this call already
				// reads the new mode.
				editor.commit();
			}
		}
		if (whatItDoes != null && whatItDoes.length() > 0)
			showToast(whatItDoes);
	}

	/**
	 * Sets the order on the local list and on the service's list (these may be one object), then
	 * stores PLAYLIST_MODE, which getPlaybackOrder reads before any playlist value.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode newMode, String whatItDoes) {
		if (playlist != null)
			playlist.shuffleMode = newMode;
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = newMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (whatItDoes != null && whatItDoes.length() > 0)
			showToast(whatItDoes);
	}

	/**
	 * One Toast is created lazily and reused, so repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private void showToast(String whatItDoes) {
		if (whatItDoes != null && whatItDoes.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(whatItDoes);
				toast.show();
			}
		}
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Connection to AudioService; once connected it adopts or seeds the service's playlist and
	 * runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service in serviceRef; the cast assumes the bound service
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this list makes the elapsed time start blinking at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service list receives this screen's playlist with autoplay
				// off, so it is ready without starting.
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
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
				// Playback may start only if the service is stopped, or paused on a different
				// list; reopening the screen while it is paused on this list never restarts it.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An explicit AutoPlayTrack index takes priority over autoPlayOnStart; both flags
				// are cleared here so setupAdapter does not repeat the attempt.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; connecting first switches the service to one file name and
	 * then asks it to load this screen's file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77695_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag; audioCacheService itself is nulled in onStop.
			cacheBound = false;
			cacheSession = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleView;

	/**
	 * Set when showRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
	 * consumes it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True while dialog 2 is up; its OK and cancel handlers clear it, and onSaveInstanceState
	 * keeps it across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Gates for context-menu groups; with ringtone, notification and alarm false, only share and
	 * track info are offered, and the handlers check the same flags again.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean shareMenuVisible = true;
	/**
	 * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	private MenuItem refreshMenuItem;

	/**
	 * cacheBindRequested holds bindService's result, so a failed cache bind is retried on the next
	 * onStart.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * bindRequested prevents a second bind while the first is still waiting for
	 * onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The view inflated for dialog 2; updateTrackInfoView fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Values shown in dialog 2, saved and restored across recreation; the scroll offset is applied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details dialog 3 is fetching; a non-null value restored in onCreate means a fetch
	 * was in progress when the state was saved.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Created with the activity, so posted runnables run on its thread; fetch callbacks use it to
	 * change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * String reported by the last stream-info error with no or bad page; isNewHtml compares an
	 * item's URI with it to skip a repeat fetch, and volatile makes a write from any thread
	 * visible to the next read.
	 */
	volatile String lastBadHtml;

	private static boolean initialized = true;

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * True only on a fresh start not opened from a notification; cleared once an autoplay attempt
	 * is made.
	 */
	private boolean autoPlayOnStart;
	private int displayRotation = -1;
	/**
	 * Track to start once both the playlist and service are ready; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77695_activity_title);

		// Inflate the radio controls into their placeholder
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is loaded with the radio controls layout; if inflation yields nothing the
		// placeholder is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with whatever id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Each control is looked up only if not set yet and wired to onClick; missing buttons are
		// skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Not null-checked, so the content layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appDisplayId == -1)
			appDisplayId = AppUtils.getAppNameResId(this);

		// True when a track-info fetch was in progress at save time; it forces a fresh playlist
		// load below.
		boolean gettingTrackInfo = false;
		// Keys here mirror onSaveInstanceState exactly; a renamed key on one side silently drops
		// that value.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = null != pendingTrackItem;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the controls at once, before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start; a recreated activity gets
			// NO_POSITION (-1) so rotating does not restart playback.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION) : RecyclerView.NO_POSITION;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		boolean expanded = Radio77695_PlaylistManager.isLoadingOrExpanding(this);
		if (!expanded) {
			// An expandable list is loaded from Radio77695_playlist.json; max age 0 is used while
			// a track-info dialog is showing or being fetched, otherwise 86400000 ms, that is 24
			// hours.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77695_track_types, R.array.Radio77695_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			}
			else {
				// A fixed list is built directly from the track file, title, description and type
				// arrays in its asset folder, with the saved shuffle order and repeat off, and
				// shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio77695/radio_playlist_25";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio77695_track_files, R.array.Radio77695_track_titles, R.array.Radio77695_track_descriptions, R.array.Radio77695_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// Set the adapter
				setupAdapter();
			}
		}
		else {
			// On a fresh start the expandable flags are still computed so the refresh item
			// appears; on recreation the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77695_track_types, R.array.Radio77695_track_files);
				needRefreshAction = playlistExpandable;
			}
			// May only set startProgressWhenReady, because the options menu usually does not exist
			// yet.
			if (Radio77695_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Parcelled only when a fetch is pending, so onCreate reads null otherwise.
		if (pendingTrackItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// value is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list position and playback state each time the screen loses focus.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies only to expandable playlists: after refreshing ads, an EXPANDED manager status
	 * triggers a new expansion and a SAVED status reloads the file with the 24-hour limit; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77695_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll position and runs any pending autoplay.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77695));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// The autoplay rule is repeated from onServiceConnected because the playlist and the
		// service can become ready in either order; whichever arrives second finds both non-null
		// and starts playback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. The flags are cleared either way, so playback is never attempted
				// twice.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);

				autoPlayOnStart = false;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows share as an always-visible action when allowed, keeps refresh only when needed, and
	 * starts a deferred spinner once the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is remembered so showRefreshSpinner and hideRefreshSpinner can expand
		// and collapse its action view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the superclass's three-argument overload to finish building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId()) {
			// Falls through to the next case, whose id check skips the shuffle call; both shuffle
			// cases leave handled false so the superclass also receives the item.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			case R.id.shuffle_mode_on: {
				if (item.getItemId() == R.id.shuffle_mode_on)
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Repeat choices apply only when a playlist exists; without one the item is passed to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}

			// Re-expands the playlist through the manager; the refresh event is logged under the
			// Radio category.
			case R.id.refresh: {
				savePlaylistState(); // So we can restore playlist gui state
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77695");
				break;
			}

			// The share text is the listening_to string with the service's now-playing text, plus
			// the URI of a remote current item; without a track it describes the local current
			// item, and as a last resort uses the app name.
			case R.id.share: {
				String tellFriends = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder text is never shared as if it were a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						tellFriends = getString(R.string.listening_to, trackTitle);

					// Now see if item is shareable
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (tellFriends.length() > 0)
								tellFriends += " ";
							// For example, title Song on a remote item yields the formatted
							// listening_to text, a space and then the item's URI.
							tellFriends += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
						tellFriends = describeTrack(playlist.getCurrentItem());
				}

				if (tellFriends.length() == 0)
					tellFriends = getString(R.string.listening_to, AppUtils.getAppName(this, appDisplayId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, tellFriends);
				startActivity(shareIntent);
				break;
			}

			// Stop is sent as a service intent using the action string the service supplies.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// This screen has no current-track jump, so the item only shows a message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default: {
				handled = false;
			}
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * A fixed preferences file for repeat and shuffle, separate from the per-activity
	 * getPreferences file that holds list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins; without one the order comes from the local list, then the
	 * service, then SEQUENTIAL; a stored name no enum constant has makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedOrder != null)
			order = Playlist.ShuffleMode.valueOf(savedOrder);
		if (order == null) {
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Only the saved REPEAT_MODE is consulted, defaulting to OFF; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackStreamType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start cycle; the START action and player type go to the service
		// in the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			// The player type matches the playerType this activity sets on the service everywhere
			// else.
			startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// bindService's return value is stored, so a refused bind leaves the flag false and is
			// attempted again on the next onStart.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77695.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null exactly while its receiver is unregistered; onStop
		// unregisters and nulls them, so a start registers each one once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Refreshes controls from any service reference still held from an earlier start, before
		// the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and service reference so no callback
	 * acts on the destroyed screen.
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
	 * Background pass that reconciles the cache service's per-URL records with files on disk and
	 * with the service's playback state; activity must be assigned before execute, and the result
	 * says whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio77695 activity;

		@Override
		protected Boolean doInBackground(Void...params)
		{
			boolean changed = false;
			// Does nothing unless both a playlist and a bound cache service exist.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean connectedSomehow = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					AudioItem item;
					boolean isPlaying;
					// The loop checks isCancelled on every item, so cancelling from onStop stops
					// it between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							isPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								// Clear the flag when the cached file can't be used
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked cached whose file is gone loses its flag; a
								// DOWNLOADED record not yet flagged is flagged if its file exists
								// or reset to NONE otherwise, and both count as a change.
								if (cacheItem.cached) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Only downloadable items that are not live streams are resumed.
								if (connectedSomehow && state == CacheItem.CacheState.QUEUED) {
									// Continue a queued download when online
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadDefault(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If the indicator shows the item playing and it isn't,
									// fix it
									if (!isSamePlaylist || !isPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item on this list gets STREAMING, PLAYING or
							// PAUSED from the service's state, whether or not the cache already
							// tracked it.
							if (isSamePlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file-existence repairs are made; playing
					// states are left untouched.
					int count = activity.playlist.size();
					AudioItem item;
					for (int i = 0; i < count && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								// Clear the flag when the cached file can't be used
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only for an uncancelled pass that changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private CacheSyncTask metadataTask;
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then stops
	 * timers, unbinds both services and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio77695_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		stopBlinking();
		// A bind that was requested but not yet connected still needs unbinding, hence the check
		// on bindRequested too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			// The cache reference is dropped here, while audioService is kept until onDestroy.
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

		// Dropping the cached views makes the next use look them up again; a null trackTitleView
		// also makes updatePlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state name and current index in this activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Both buttons share one listener, which branches on the button pressed; the cancel listener
	 * covers back presses and outside taps.
	 */
	private void showPermissionRationale(String message,
										  DialogInterface.OnClickListener listener,
										  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2: { // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so updateTrackInfoView and
				// onSaveInstanceState can reach it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
						});
				dialog = builder.create();
				break;
			}
			// Cancelling stops the fetch and removes the dialog so it is rebuilt next time;
			// nothing happens if no task is running.
			case 3: { // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Fills dialog 2's view from the trackInfo fields; onPrepareDialog does it for dialog 2.
	 */
	void updateTrackInfoView() {
				// Does nothing unless the dialog is showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// For artist, album, year, stream details and description alike, the heading,
					// rule line and text are shown together when the value is non-empty and hidden
					// together otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}


					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}


					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}


					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}


					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling earlier could be clamped to the old
								// height.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}

				}
	}

	/**
	 * Preparing dialog 3 starts the fetch for pendingTrackItem; the result later removes dialog 3
	 * and shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: { // Track info
				updateTrackInfoView();
				break;
			}
			case 3: { // Getting track info
				final AudioItem _pendingTrackItem = pendingTrackItem;
				if (_pendingTrackItem != null) {
					// Live streams fetch stream details unless the URI equals lastBadHtml, in
					// which case the dialog shows the unknown stream info right away.
					if (_pendingTrackItem.type.isLiveStream()) {
						if (isNewHtml(_pendingTrackItem.uri)) {
							pendingTrackItem = _pendingTrackItem;
							StreamInfoTask.ResultListener onStreamSuccess = new StreamInfoTask.ResultListener() {
								@Override
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(_pendingTrackItem, info);
								}

								@Override
								public void onError(String html, int code) {
									// Only no-page and bad-page errors are remembered.
									if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
										lastBadHtml = html;
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(onStreamSuccess);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(_pendingTrackItem.uri);
						}
						else
							showTrackInfo(_pendingTrackItem, StreamInfo.unknown());
					}
					else {
						pendingTrackItem = _pendingTrackItem;
						// Shared by asset and remote fetches; it clears the pending state at once
						// and posts the dialog swap to the handler.
						TrackInfoCallback onTrackInfo = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
								// A null trackInfo (tags not readable) leaves all four unknown.
								final String title = (trackInfo != null) ? trackInfo.title : null;
								final String artist = (trackInfo != null) ? trackInfo.artist : null;
								final String album = (trackInfo != null) ? trackInfo.album : null;
								final String year = (trackInfo != null) ? trackInfo.year : null;
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// The item's own title is used when the tags give
											// none; stream details are blanked and the description
											// comes from the item.
											trackInfoTitle = title != null && title.length() > 0 ? title : _pendingTrackItem.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = _pendingTrackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Assets are opened under the playlist folder, or the default folder
						// without a playlist; for example uri a.mp3 becomes
						// Radio77695/radio_playlist_25/a.mp3, and a null or empty folder leaves
						// the uri alone.
						if (_pendingTrackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(onTrackInfo);
							trackInfoTask = assetTask;
							try {
								String url = _pendingTrackItem.uri;
								String folder = playlist != null ? playlist.folder : "Radio77695/radio_playlist_25";
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetTask.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											fillStreamTrackInfo(_pendingTrackItem, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							// Any other item is fetched by URI with RemoteInfoTask.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTrackInfo);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(_pendingTrackItem.uri);
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * A null URI counts as not new, so it is shown as unknown rather than fetched.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands the local playlist to the service and starts its current index, or 0
				// without a playlist.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
						startService(playIntent);

						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio77695");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// Previous and next go to the service when it holds this list; otherwise only the
				// local cursor moves and rows are redrawn.
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.indicator_shuffle: {
					// Toggles from the preference-first order, so the stored PLAYLIST_MODE decides
					// the current state.
					if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id the playlist position;
	 * onContextItemSelected decodes both.
	 */
	@Override // ContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist produce no menu.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Only a reported PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
	 * having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override // ItemClickListener
	public void onItemClick(int itemId) {
		// Negative ids such as NO_POSITION are ignored.
		if (itemId < 0)
			return;
		playTrack(itemId);

		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77695");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 is passed to the superclass, since every entry added here uses a playlist position as
		// its id.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 first ask for write-settings access when missing and only then for
			// storage permission; each is refused when its allowed flag is false.
			case 1: {
				if (!ringtoneAllowed)
					break;
				if (!canWriteSettings())
					requestWriteSettingsPermission(1, itemId);
				else
					requestRingtonePermission(1, itemId);
				break;
			}
			case 2: {
				if (!notificationAllowed)
					break;
				if (!canWriteSettings())
					requestWriteSettingsPermission(2, itemId);
				else
					requestRingtonePermission(2, itemId);
				break;
			}
			case 3: {
				if (!alarmAllowed)
					break;
				if (!canWriteSettings())
					requestWriteSettingsPermission(3, itemId);
				else
					requestRingtonePermission(3, itemId);
				break;
			}
			// Shares the selected row's description, or the app-name text when that is empty.
			case 4: {
				if (!shareAllowed)
					break;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareContent = describeTrack(audioItem);
						if (shareContent.length() == 0)
							shareContent = getString(R.string.listening_to, AppUtils.getAppName(this, appDisplayId));
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			}
			// Showing dialog 3 makes onPrepareDialog start the fetch for this item.
			case 6: { // Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads an item and plays it afterwards; live streams and non-downloadable items
			// are skipped.
			case 11: { // Download and play
				if (playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				// Separate request codes from RequestCodes.next keep the two pending intents from
				// matching each other or earlier ones.
				int requestCode = RequestCodes.next();
				PendingIntent pendingIntent = null;
				Playlist finallyPlaylist = playlist;
				final int finallyItem = itemId;
				String title = audioItem.title;

				Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", finallyItem);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				if (finallyPlaylist != null)
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", finallyPlaylist.id);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77695_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
				// The PLAY intent carries a nested pending intent that loads the saved playlist,
				// together with the playlist id and manager prefix.
				Intent loadPlaylistIntent = Radio77695_PlaylistManager.createLoadIntent(this, "Radio77695_playlist.json");
				int playlistCode = RequestCodes.next();
				pendingIntent = PendingIntent.getService(this, playlistCode, loadPlaylistIntent, 0);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
				pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (pendingIntent != null) {
					// Without a bound cache service the download is requested by intent, with the
					// autoplay intent attached; otherwise the service is called directly.
					if (audioCacheService == null) {
						Intent dlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
						dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(dlIntent);
					}
					else
						audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77695");
				}
				else
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			// Same bound or unbound split as above, without autoplay.
			case 12: { // Download
				if (playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				if (audioCacheService == null) {
					Intent dlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
					dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
					startService(dlIntent);
				}
				else
					audioCacheService.downloadDefault(audioItem.uri);
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: { // Cancel download
				if (playlist == null || audioCacheService == null)
					break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
				break;
			}
			case 14:
			case 15: { // Play
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio77695");
				break;
			}
			// Pause and stop act only on the service's current item of this very list.
			case 16: { // Pause
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId))
					break;

				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;
			}
			case 17: { // Stop
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId))
					break;

				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;
			}
			// For the current item on this list, playback stops and stored progress goes to 0; for
			// any other item only progress is reset, which needs the cache service; rows redraw
			// only when something was done.
			case 18: { // Reset
				if (audioService == null || playlist == null)
					break;
				boolean performedWork = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					performedWork = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					performedWork = true;
				}
				if (performedWork) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;
			}
			// Deletion goes by intent when the cache service is unbound, otherwise by direct call.
			case 19: { // Delete file
				if (playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent dlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService(dlIntent);
					}
					else
						audioCacheService.deleteCachedFile(audioItem.uri);
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its checks led to no action.
		return true;
	}

	/**
	 * Returns radio_event.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds title plus details, for example title Song, artist A, no album, year 1999 gives Song
	 * (A, 1999); a remote item then gets a space and its URI.
	 */
	private String describeTrack(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum)
							itemTitle += ", " + album;
						if (hasYear)
							itemTitle += ", " + year;
					}
					else if (hasAlbum) {
						itemTitle += album;
						if (hasYear)
							itemTitle += ", " + year;
					}
					else if (hasYear)
						itemTitle += year;
					itemTitle += ")";
				}
				if (item.isRemote()) {
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.uri;
				}
			}
			else {
				itemTitle = item.uri;
				if (itemTitle == null || itemTitle.length() <= 0)
					itemTitle = "";
			}
		}
		return itemTitle.length() == 0 ? "" : getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Before API 23 write-settings access is granted at install, so this is true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Builds a trackless playlist with the same folder, source, order, repeat and id as the fixed
	 * branch, hands it to the manager's static holder, then starts EXPAND with the resource array
	 * ids and file name.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77695_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio77695/radio_playlist_25";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		final Playlist tempPlaylist = builder.build();
		Radio77695_PlaylistManager.setLoadedPlaylist(tempPlaylist);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77695_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77695_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77695_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77695_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77695_playlist.json");
		// The manager is told to save the expanded list, so later starts can load it instead of
		// expanding again.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshSpinner();
	}

	/**
	 * A load request only; PlaylistManagerReceiver handles the outcome, and PLAYLIST_NOT_LOADED
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.action.LOAD", null, this, Radio77695_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77695_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The current list goes through the manager's static holder before the SAVE request is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.action.SAVE", null, this, Radio77695_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77695_playlist.json");
		Radio77695_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/** Clears the pending fetch: as showTrackInfo does first. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** New trackInfo fields are shown from the top, as showTrackInfo does after filling them. */
	void fillTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch immediately and posts the dialog swap: remove dialog 3, fill
	 * fields, scroll to top, show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With known stream info the title gains two line separators and the song title, and five
	 * lines give status, listeners, peak, maximum and bitrate; otherwise only the item title is
	 * used.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// The check against StreamInfo.unknown() compares references, so only that exact instance
		// counts as unknown.
		if (info != null && info != StreamInfo.unknown()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A nonzero status shows as online, zero as offline.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, since stream info supplies none.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False when the cache service is unbound or the path is empty; otherwise checks for the file
	 * at the path the service maps it to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	// Makes the service use the newly loaded playlist, keeping its current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			// With no list in the service, the new list is handed over without index or state
			// copying.
			if (serviceList != null) {
				Playlist.prepare();
				// Callers assign playlist to the new list before calling, so this compares the
				// service's list with the new one; a differing list that does not match it is left
				// alone.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist))
						return;
					int oldSelected = serviceList.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item;
					// otherwise the item is found in the new list by identity, then by URI, and an
					// index of -1 is not applied.
					if (oldSelected == -1 || !AudioItem.areSame(serviceList.getItem(oldSelected), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							oldSelected = newPlaylist.indexOf(item);
							if (oldSelected == -1)
								oldSelected = newPlaylist.indexOfUri(item.uri);
						}
						else
							oldSelected = -1;
					}
					if (newPlaylist.isValidIndex(oldSelected))
						newPlaylist.setCurrentIndex(oldSelected);
				}
				// Copies the service's playback state so rows show the right state at once.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Always moves the local cursor, but starts playback only when the adapter has the item and
	 * the service exists.
	 */
	private void playTrack(int itemId) {
		if (playlist != null)
			playlist.setCurrentIndex(itemId);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(itemId) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
			startService(playIntent);
			// Nulling the title view makes updatePlaybackUi reload the title from the service.
			trackTitleView = null;
			// If not bound yet, binding with the play intent lets onServiceConnected refresh the
			// controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for the ringtone type; only then starts SetRingtoneService with item, folder and
	 * type.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types used in this activity; anything else throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameRes);
	}

	/**
	 * Records the request, then explains; OK opens the system write-settings screen for this
	 * package with request code 50, while cancel or the negative button clear the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionRationale(explanation, onClickListener, onCancelListener);
	}

	/**
	 * With storage permission granted it acts at once and clears the pending request; otherwise
	 * the group number doubles as the permission request code, decoded in
	 * onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77695.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionRationale(explanation, onClickListener, onCancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else {
			// Maps group 1 to ringtone, 2 to notification and 3 to alarm.
			switch (requestCode) {
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen; if access is now granted and a request
		// is pending, the storage step follows, otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty grant arrays, as after an interrupted request, do nothing; the pending request is
	 * cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * True whenever the service holds a list matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void setElapsedText(String currentText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentText);
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it survives recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setElapsedText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing a list that matches
	 * this one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean canPlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (canPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (canPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only when the service holds this list; the title is reloaded only after the view
	 * reference was dropped.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					setElapsedText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					if (audioService.isPlaying() && timeCurrentView != null) {
						// Any queued progress tick is removed first so only one once-a-second loop
						// runs.
						timeCurrentView.removeCallbacks(progressRunner);
						timeCurrentView.postDelayed(progressRunner, 1000L);
					}
				}
				else {
					setElapsedText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * Alternates the elapsed-time view between visible and invisible while paused; stopBlinking
	 * leaves it visible.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkRunner != null)
			blinkRunner.start();
	}

	private void stopBlinking() {
		if (blinkRunner != null && timeCurrentView != null) {
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view, or when the menu is not built yet, records that
	 * onCreateOptionsMenu should do it.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlists the manager reports and turns its statuses into spinner changes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist = null;

				// Computed before the local playlist is replaced, so it says whether the service
				// held the old list or none at all.
				boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The saved repeat and shuffle choices are reapplied, since a loaded list carries
				// its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				newPlaylist = Radio77695_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					// The freshly loaded list is saved back through the manager right away.
					savePlaylist();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to a full expansion.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, without the save; the spinner is hidden even
				// when no list was delivered.
				Playlist newPlaylist = null;

				boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				newPlaylist = Radio77695_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				hideRefreshSpinner();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio77695.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// A status name no PlaylistStatus constant has makes valueOf throw; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while it plays; a position of -1 shows 0:00, and
	 * the loop ends when playback stops until updatePlaybackUi starts it again.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int currentPosition;
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setElapsedText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000L);
				}
				else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setElapsedText(TimeFormatter.format(currentPosition));
					else
						setElapsedText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunner, 1000L);
				}
			}
		}
	};
	/**
	 * Ignores every broadcast unless the service holds this list, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist)
				return;

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Preparing shows the service's now-playing text, shows pause and resets
					// progress before playback begins.
					case Preparing:
						if (audioService != null) {
							String text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedText("0:00");
						break;
					case Playing: {
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}
					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String text = "";
							setTrackTitle(text);
						}
						break;
					}
					default:
						break;
				}

				// Rows redraw on every state change so the playing row's indicator follows it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setElapsedText(TimeFormatter.format(currentPosition));
				}
				else {
					int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; while the service is stopped, other
				// text is blanked unless the status line already shows no_track.
				if (trackText == null || trackText.length() == 0)
					trackText = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackText = "";
					}
				}
				setTrackTitle(trackText);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; a missing message leaves it unchanged.
				final String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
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

}
