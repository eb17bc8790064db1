/*
 * Shows one fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService, downloads through a bound AudioCacheService, and playlist loading,
 * expanding and saving through Radio77429_PlaylistManager, whose results come back as local
 * broadcasts. onCreate either builds the playlist at once from resource arrays or asks the manager
 * to load or expand it; onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. The playlist, audioService and the auto-play fields are shared by
 * the service connection callback, the receivers and refreshPlaylistView, and whichever of them
 * first sees both a playlist and a service carries out a pending auto-play. Track info goes
 * through managed dialog 3, a progress dialog whose onPrepareDialog starts a background fetch, and
 * then dialog 2, which is filled from the trackInfo fields.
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
 * The activity is its own click listener for the control buttons and, through refreshPlaylistView,
 * the adapter's item-click and context-menu listener, so row taps arrive in onItemClick and menu
 * building in onCreateContextMenu.
 */
public class Radio77429 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	TrackInfoTask trackInfoTask;								// the running track info task
	boolean showingTrackInfo;									// true if we are displaying track information
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum,		// audio metadata
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	volatile String lastBadHtml;								// for preventing duplicate parse attempts
	private View trackInfoView;									// track info dialog view
	int trackInfoScrollY;										// the saved/restored vertical scroll offset of the track info view

	/**
	 * Created while the activity object is constructed on the main thread, so runnables that fetch
	 * callbacks post to it run on that thread, where the showDialog and removeDialog calls are
	 * made.
	 */
	private final Handler handler = new Handler();				// used to access the UI from background tasks
	AudioItem gettingTrackInfoItem;								// the track for which we're getting track info
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable passes it this
	 * activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Keeps the last toolbar colour received from the swatch callback; a -1 swatch leaves the
	 * previous value in place.
	 */
	private int toolbarColor;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * playlistExpandable says the track arrays describe a playlist the manager service must
	 * expand, which turns on the refresh action, saving in onStop and reloading in onRestart.
	 * autoPlayOnStart starts true only for a fresh creation that did not come from a notification.
	 */
	private boolean playlistExpandable, autoPlayOnStart;
	/**
	 * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady remembers a
	 * progress request made before the menu existed so onCreateOptionsMenu can show it. Both
	 * survive recreation through the saved state.
	 */
	private boolean needRefreshAction, startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh item was removed;
	 * showRefreshButton uses the null to defer the progress display.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause clears it.
	 */
	private boolean retaining;

	/**
	 * -1 marks the value as not yet set; onCreate fills it once, and both share paths pass it to
	 * AppUtils.getAppName for their fallback text.
	 */
	private int accentColor = -1;
	/**
	 * Display rotation read at creation, or -1 if no default display was available.
	 */
	private int lastRotation = -1;
	private TextView currentTimeView, trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheConnection between connect and disconnect, and cleared by onStop after
	 * unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Holds bindService's return value, so onStop unbinds only a binding the system accepted and a
	 * refused bind is tried again on the next onStart.
	 */
	private boolean cacheBindRequested;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession pendingLoad;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheTask;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is read only
	 * on a fresh creation and reset to -1 as soon as it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * permissionRequestCode 1, 2 or 3 selects ringtone, notification or alarm sound, and
	 * pendingItemIndex is the playlist position. Both are -1 while no request is pending and are
	 * reset after each outcome, whether granted, refused or cancelled.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * A single Toast is created on first use and reused, so each message replaces the text of the
	 * same toast object.
	 */
	private Toast toast = null;
	/**
	 * ARGB defaults, white with alpha 0xdf; applyToolbarTheme replaces them with theme or swatch
	 * colours.
	 */
	private int textColor = 0xdfffffff, tintColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks; serviceBindRequested is set before
	 * bindService so onStart and playTrack do not bind again while a connection is pending. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers; with these defaults only
	 * the track info and share entries are offered.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action altogether.
	 */
	private boolean shareVisible = true;
	/**
	 * Phase of the paused-time blink: when true the next tick shows the label, when false it hides
	 * it.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Binding callbacks for AudioService; on connect the activity and the service settle on one
	 * playlist and any pending auto-play is carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object comes from the binder's serviceRef; the uses below in this
			// callback test it for null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// A paused player is shown by a blinking time label; onStop stopped the blinker, so it
			// is restarted here when the service is found paused on this list.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				// An empty player takes this list without starting playback. A player holding a
				// matching list keeps its own instance, which replaces the activity's playlist and
				// the adapter's, so both sides then share one object with one current index and
				// state.
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(playerPlaylist))
				{
					playlist = playerPlaylist;
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// Same start rule as refreshPlaylistView: the pending track index, or track 0 for
				// a plain fresh start, is consumed whether or not playback actually starts.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag changes here.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at audio_cache.dat and then asks it to load this screen's
			// own cache file when one exists.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77429_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// toggles the visibility of the time label while paused
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick sets the label from the current phase and then flips the phase; with no
			// time label the phase stays as it is.
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Updates progress once a second: each run writes the position and reposts itself only while
	 * the service is playing, so pausing or stopping ends the chain. It posts through the seek bar
	 * when there is one, otherwise through the time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the label then reads
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Gives "radio_event": the lowercased "Radio" followed by the "_event" suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The empty body skips whatever the superclass does on a user-leave hint.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Steps run in a fixed order: the controls are inflated before the buttons are looked up, the
	 * recycler and its layout manager exist before any playlist is shown, and saved state is read
	 * before the intent so that a restore can suppress auto-play.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77429_activity_title);

		// The stub is replaced by the radio_controls layout; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when not already set, and a missing view leaves its
		// listener unset rather than failing.
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (null != stopButton)
		{
			stopButton.setOnClickListener(this);
		}

		// Requires the recycler in the layout: it is dereferenced here and again in playTrack.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (-1 == accentColor)
		{
			accentColor = AppUtils.getAppNameResId(this);
		}

		// gettingTrackInfo becomes true when the dialog was showing or a fetch was under way at
		// save time; its only use is to shorten the playlist reload age below.
		boolean restoringInstanceState = false, fromNotification = false, gettingTrackInfo = false;
		if (null != savedInstanceState)
		{
			restoringInstanceState = true;

			// The keys read here mirror those written in onSaveInstanceState, including the
			// spelling of "LastBad7Html".
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-progress item marks a fetch that was interrupted by the recreation.
			if (null != gettingTrackInfoItem)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes straight back onto the title label.
			if (null != statusText)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Auto-play applies only to a fresh start; a restored activity and one opened from the
		// notification do not start playback.
		autoPlayOnStart = !restoringInstanceState;
		if (null != intent)
		{
			autoPlayTrack = restoringInstanceState ? -1: intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		if (fromNotification)
		{
			autoPlayOnStart = false;
		}

		// When the manager is idle the activity decides how to get its playlist: an expandable one
		// is loaded from the saved JSON file by the manager, anything else is built here at once
		// from the resource arrays.
		if (!Radio77429_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77429_track_types, R.array.Radio77429_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// reload the saved playlist, re-expanding it if more than a day old
				final long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L: 0L;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
				// PlaylistManagerReceiver, and the latter starts an expansion.
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// The id is this class's name, the same id expandPlaylist gives, and the list
				// takes the saved shuffle mode with repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio77429/radio_playlist_11";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio77429_track_files,
						R.array.Radio77429_track_titles, R.array.Radio77429_track_descriptions, R.array.Radio77429_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				// With the list ready, the adapter is created and any pending auto-play runs if
				// the service is already bound.
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy, so no new request is made; a fresh start recomputes the flags
			// while a restore keeps the saved ones, and an expansion already under way shows the
			// refresh progress.
			if (!restoringInstanceState)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77429_track_types,
						R.array.Radio77429_track_files);
			}
			if (Radio77429_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// get the ad layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// call AdManager to load the ad
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display)
		{
			lastRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// get the ad layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// call AdManager to load the ad
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * A toolbarColor of -1 leaves the controls background as it is; the accent colour, -1
	 * included, is passed on so that -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != controlsLayout)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	/**
	 * textColor comes from the swatch, or from the toolbar theme when the swatch is -1; if the
	 * theme attribute does not resolve either, the previous textColor stays. tintColor becomes the
	 * theme's accent colour with textColor as its fallback. The play, pause and stop icons are
	 * tinted and the title and time labels coloured with textColor.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		Context resolvedStyleId;
		if (swatchColor == -1)
		{
			// custom color not specified -- extract color from theme
			int resolvedAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (0 != resolvedAttrId)
			{
				resolvedStyleId = ThemeUtils.getThemedContext(this, resolvedAttrId);
				textColor = ThemeUtils.getTextColor(resolvedStyleId);
			}
		}
		else
		{
			textColor = swatchColor;
		}

		tintColor = textColor;
		int resolvedAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (0 != resolvedAttrId)
		{
			resolvedStyleId = ThemeUtils.getThemedContext(this, resolvedAttrId);
			tintColor = ThemeUtils.getAccentColor(resolvedStyleId, textColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (null != playView)
		{
			// SRC_IN keeps each icon's alpha shape and paints it entirely in textColor.
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (null != pauseView)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (null != trackTitle)
		{
			trackTitle.setTextColor(textColor);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (null != textView)
		{
			textView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (null != stopView)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Restoring is done in onCreate from the same bundle, so this only calls the superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", with the URL
	 * appended when shareable. An untitled item uses its URL alone, and a null item gives an empty
	 * description. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (null != item)
		{
			String itemTitle = item.title;
			if (null != itemTitle && itemTitle.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasItemArtist = null != itemArtist && itemArtist.length() > 0;
				boolean hasItemAlbum = null != itemAlbum && itemAlbum.length() > 0;
				boolean hasItemYear = null != itemYear && itemYear.length() > 0;
				if (hasItemArtist || hasItemAlbum || hasItemYear)
				{
					description = itemTitle + " (";
					if (hasItemArtist)
					{
						description += itemArtist;
						if (hasItemAlbum)
						{
							description += ", " + itemAlbum;
						}
						if (hasItemYear)
						{
							description += ", " + itemYear;
						}
					}
					else if (hasItemAlbum)
					{
						description += itemAlbum;
						if (hasItemYear)
						{
							description += ", " + itemYear;
						}
					}
					else if (hasItemYear)
					{
						description += itemYear;
					}
					description += ")";
				}
				else
				{
					description = itemTitle;
				}

				// The test is isRemote, so local and asset items are described by their metadata
				// alone, and the uri follows a space after any text already built.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				if (null != item.uri && item.uri.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		// Only a non-empty description is formatted, so callers test for "" to choose their own
		// fallback text.
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}

	/**
	 * Records the request first so the rationale dialog, the system permission prompt and
	 * onRequestPermissionsResult can all reach it. Without storage permission the method returns
	 * after asking and the sound is set later from onRequestPermissionsResult; with permission it
	 * maps 1, 2 and 3 to the RingtoneManager types, does nothing for other codes, and clears the
	 * pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the permission prompt waits until
			// the user presses OK in that dialog; any other button or a cancel clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77429.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Write-settings access is not granted through the runtime prompt, so the user is sent to the
	 * system settings screen for this package with request code 50; onActivityResult picks the
	 * request up again from the saved code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value;
	 * cancelling the dialog in other ways goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * May be called from a fetch callback, so the task fields are cleared at once and the dialog
	 * swap is posted to the handler. The uri of a stream that gave no stream info is remembered in
	 * lastBadHtml, so the next request for the same stream skips the network fetch in
	 * onPrepareDialog and shows the unknown info straight away.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dialog 3 is removed rather than dismissed, so the next request builds a
					// fresh progress dialog.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isDifferentHtml(item.uri) && (info == null || info == StreamInfo.unknown()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the trackInfo fields that notifyTrackInfoChanged displays: with stream info the
	 * shoutcast text gets five lines for status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are set to "" so their rows are hidden, and the description comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// Info equal to StreamInfo.unknown() by reference counts as no stream info. A non-empty
		// current song is added below the title after a blank line.
		if (info != null && info != StreamInfo.unknown())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle(): item.title;
			// A non-zero status reads as online, and the two listener counts fill one format
			// string, current first and unique second.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null uri that is not recorded as a failed stream; a null uri counts as
	 * already seen.
	 */
	private boolean isDifferentHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the bound service where the named file is cached and checks that the file exists on
	 * disk; without a bound service or with an empty name the answer is false.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// brings a loaded playlist in line with the one the player is using
	private void syncPlaylistWithPlayer(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();
				if (!playerPlaylist.isEqualTo(playlist))
				{
					// are they different versions of the same list?
					if (!playerPlaylist.matches(loadedPlaylist))
					{
						return;
					}
					int currentIndex = playerPlaylist.getCurrentIndex();
					// The player's own index is kept only when its item is the one the service
					// reports; otherwise the playing item is looked up in the loaded list, first
					// as the same item and then by uri. For example, if the playing track sits at
					// position 6 of the loaded list, 6 becomes its current index, while -1 or any
					// other invalid index leaves the loaded list's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// find the track index of the item the service is playing, if any
						AudioItem tempTrack = audioService.getCurrentItem();
						if (null != tempTrack)
						{
							currentIndex = loadedPlaylist.indexOf(tempTrack);
							if (-1 == currentIndex)
							{
								currentIndex = loadedPlaylist.indexOfUri(tempTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// copy the player state into the restored list
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Checks run in order, each failure ending with a long toast: external storage mounted, a
	 * playlist, an item at the index, not a live stream, and for ringtones a phone radio. The work
	 * itself is handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index): null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this activity have names; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * Items left unhandled here, including both shuffle modes, are also passed on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// The scroll position and playback state are saved before the expansion delivers a
			// replacement list.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77429");
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// The repeat items act only when a playlist exists; otherwise the superclass gets
			// them.
			case R.id.repeat_mode_off:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.stop:
				if (null != audioService)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.share:
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, followed by the uri of a remote item; with no service track it
				// describes the playlist's current item, and with nothing at all it names the app.
				String description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (description.length() > 0)
						{
							description += " ";
						}

						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				// launch the share activity
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and a progress display requested
		// before the menu was built is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels any running fetch and drops its item so no pending track info outlives the activity;
	 * audioService is cleared before the superclass runs.
	 */
	@Override
	public void onDestroy()
	{
		if (null != trackInfoTask)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio77429_activity_title);
	}

	/**
	 * Request code 50 is the return from the write-settings screen; if access was granted and a
	 * request is pending, it is retried, which may now ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Context menu items carry the playlist position as their item id and the action as their
	 * group id, as added in onCreateContextMenu; groups 1 to 3 need write-settings access before
	 * the sound is set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				// The share text is built as in the toolbar share, from describeTrack with the
				// app-name fallback.
				Intent shareIntent = null;
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String description = describeTrack(audioItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != shareIntent)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download-and-play: a PLAY intent for this track, carrying the playlist
						// id, the manager's action prefix, the title and a PendingIntent that
						// reloads the saved playlist, is wrapped in a PendingIntent with a fresh
						// request code and handed to the cache service with the download, autoplay
						// requested.
						int cookie = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;

						Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
						if (null != currentPlaylist)
						{
							intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77429_PlaylistManager.getActionPrefix());
						if (null != itemTitle && !itemTitle.isEmpty())
						{
							intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Radio77429_PlaylistManager.createLoadIntent(this, "Radio77429_playlist.json");
						intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, cookie, intent, 0);

						if (null != pendingIntent)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent, which starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio77429");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, with autoplay off; live streams and items that are not downloadable
			// are skipped.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadDefault(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound service and has no intent fallback.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both play groups start the track at this position and log a play event.
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio77429");
				break;

			// Pause here, and stop below, act only on the track the service is currently playing
			// from this list.
			case 16:
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					if (playlist != null && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					if (playlist != null && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Resets the saved progress of a track to 0, stopping playback first when it is the
			// current track of the playing list. The rows are redrawn whenever something changed,
			// which needs a bound cache service unless playback was stopped.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isSameAndInPlaylist = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
					boolean needsRefresh = false;
					if (isSameAndInPlaylist)
					{
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						needsRefresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							needsRefresh = true;
						}
					}

					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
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
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
	 * fetched. Closing dialog 2 either way clears showingTrackInfo, which onSaveInstanceState and
	 * notifyTrackInfoChanged read.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater factory;
		switch (id)
		{
			case 2:
				factory = LayoutInflater.from(this);
				// The inflated view is kept so notifyTrackInfoChanged can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so a
				// later request builds it afresh; with no task running the fields are left alone.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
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

	/** Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for dialog 2. */
	void notifyTrackInfoChanged()
	{
		TextView textView;
		View artistLine, albumLine, yearLine, shoutcastLine, descriptionLine;
				// Each optional row, made of heading, divider line and text, is shown only when
				// its value is non-empty and set to GONE otherwise, so empty rows take no space.
				// Nothing happens while the dialog is not showing or before its view has been
				// inflated.
				if (showingTrackInfo && null != trackInfoView)
				{
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (null != textView)
					{
						// An empty or null title falls back to the track_has_no_title string.
						textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && trackInfoArtist.length() > 0)
					{
						if (null != artistHeading)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != artistLine)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != artistHeading)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (null != artistLine)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
					{
						if (null != albumHeading)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != albumLine)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != albumHeading)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (null != albumLine)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0)
					{
						if (null != yearHeading)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != yearLine)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != yearHeading)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (null != yearLine)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
					{
						if (null != shoutcastHeading)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLine)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != shoutcastHeading)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != shoutcastLine)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0)
					{
						if (null != descHeading)
						{
							descHeading.setVisibility(View.VISIBLE);
						}
						if (null != descriptionLine)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (null != textView)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied only when there is a description,
							// and the scroll is posted so it runs after this method has set all
							// the texts.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (null != descHeading)
						{
							descHeading.setVisibility(View.GONE);
						}
						if (null != descriptionLine)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (null != textView)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
	}

	/**
	 * Dialog 3 starts a fetch each time it is shown, chosen by the item: a live stream gets a
	 * StreamInfoTask unless its uri is remembered as having no info, an asset gets an
	 * AssetInfoTask on its file descriptor, and anything else a RemoteInfoTask on its uri. Each
	 * result is shown through a switch to dialog 2 posted to the handler, and a missing item just
	 * removes the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				notifyTrackInfoChanged();
				break;
			case 3:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isDifferentHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onStreamInfo(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
							break;
						}
						showTrackInfo(item, StreamInfo.unknown());
						break;
					}

					gettingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo trackInfo)
						{
							// A null result leaves every field null, so the title falls back to
							// the item's own and the artist, album and year rows are hidden.
							final String title = (trackInfo != null) ? trackInfo.title : null;
							final String artist = (trackInfo != null) ? trackInfo.artist : null;
							final String album = (trackInfo != null) ? trackInfo.album : null;
							final String year = (trackInfo != null) ? trackInfo.year : null;
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = null != title && title.length() > 0 ? title: item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							// The asset path is the playlist folder plus the uri: for folder
							// "Radio77429/radio_playlist_11" and uri "a.mp3" it is
							// "Radio77429/radio_playlist_11/a.mp3", while an empty folder leaves
							// the uri alone.
							String name = item.uri;
							String dir = null != playlist ? playlist.folder : "Radio77429/radio_playlist_11";
							if (null != dir && !"".equals(dir))
							{
								name = dir + "/" + name;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(name);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still gets a dialog, showing the
							// item's own title and description through setTrackInfo with no stream
							// info.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (null != handler)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
				else
				{
					// With no item, removing the progress dialog is posted so it happens after
					// onPrepareDialog has returned.
					if (null != handler)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The grant is judged by the first result only, and an empty result array counts as refused.
	 * The pending state is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
	 * expansion, a SAVED one a reload of a file more than a day old, and other statuses nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio77429_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The in-progress item is written only while a fetch is running, and the scroll offset only
	 * while the dialog is showing; a missing offset restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	 * Binding and registration are guarded so repeated onStart calls add nothing twice: the player
	 * bind waits on its two flags, the cache bind on cacheBindRequested, and each receiver is
	 * created only while its field is null. onStop undoes each of them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// bind to the audio service
			Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested)
		{
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Each pause writes the first visible row, the playback state and the current track to the
	 * activity's preferences.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaylistState();
		retaining = false;
	}

	/**
	 * The expandable playlist is saved unless the manager is already saving or expanding. After
	 * the cache unbind audioCacheService is null, so the context menu actions that have an intent
	 * fallback use it. The title view and seek bar references are dropped so they are looked up
	 * again, and the refresh progress is collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// save playlist
		if (playlistExpandable && !Radio77429_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (null != cacheTask)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		stopTimeBlink();

		if (serviceBound || serviceBindRequested)
		{
			// Audio service
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (currentTimeView != null)
		{
			// Progress updates posted on the time label are removed so that chain stops.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * Acts only when the service plays this activity's list. The title is read from the service
	 * only when no title view is cached, which is after playTrack or onStop cleared it. A queued
	 * progress update is removed from the time label before a new one is posted there.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (null == trackTitleView)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String message = currentPosition != -1 ? TimeFormatter.format(currentPosition): "0:00";
				setTimeText(message);
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button is shown only when the caller reports playing and the service holds this
	 * list, and the play button exactly when the pause button is not.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The label is made visible again so a stop in mid-blink does not leave it hidden; without a
	 * time label the blinker is not stopped.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	// clear the progress bar and time label
	private void resetProgress()
	{
		// The seek bar is looked up again when missing, since onStop drops the reference.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 without a playlist.
	 * Previous and next go to the service when it plays this list, and otherwise just move this
	 * list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (null != view)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77429");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (null != playlist)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between sequential and shuffle, with a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first press turns on single-track repeat.
				Playlist.RepeatMode mode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode: Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the no-position value -1, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio77429");
		}
	}

	/**
	 * Each entry uses the position as its item id and the action as its group id, which
	 * onContextItemSelected decodes; the ringtone entry also requires a phone radio, and an
	 * invalid position adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The text is kept in statusText even when the label is missing, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time)
	{
		if (null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
	 * the list into the existing adapter, then scrolls to the saved row. A pending auto-play runs
	 * only when the service is bound; otherwise it is left for the connection callback.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77429));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
				// The condition reads as isStopped() || (isPaused() && isDifferentPlaylist), since
				// && binds tighter than ||. A paused player on this same list is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && isDifferentPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isDifferentPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method returns without touching autoPlayOnStart.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, with maxAge in milliseconds limiting how
	 * old a usable file may be.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.action.LOAD", null, this, Radio77429_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77429_playlist.json");
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * The manager receives a list built without adding tracks that carries the folder, modes and
	 * id, while the track arrays travel as resource ids in the intent along with a request to save
	 * after expanding. The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77429_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio77429/radio_playlist_11";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio77429_PlaylistManager.setLoadedPlaylist(expander.build());

		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77429_track_files);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77429_track_titles);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77429_track_descriptions);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77429_track_types);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77429_playlist.json");
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshButton();
	}

	/**
	 * The adapter, not the playlist, supplies the item, so nothing plays until the adapter exists.
	 * The service gets this list with auto-play off before the PLAY intent is sent; if the service
	 * is not bound, the same intent is used to bind it, otherwise the controls are refreshed at
	 * once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index): null;
		if (null != item && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlayerUi read the new title from the
			// service.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * The list is passed through the manager's static holder before SAVE is sent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.action.SAVE", null, this, Radio77429_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77429_playlist.json");
		Radio77429_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Writes with commit, which completes before the caller continues. A first visible row of
	 * NO_POSITION, as when no row is completely visible, is stored as 0.
	 */
	private void savePlaylistState()
	{
		if (null != layoutManager)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (RecyclerView.NO_POSITION == firstVisible)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (null != prefsEditor)
				{
					prefsEditor.putInt("listIndex", firstVisible);
					if (null != playlist)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True when the service's list matches this one, the test that gates the controls and
	 * AudioServiceReceiver.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 write-settings access is granted at install, so it counts as available.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this): true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without a
	 * cellular radio, counts as none.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows its progress; before the menu exists the
	 * request is flagged for onCreateOptionsMenu instead.
	 */
	private void showRefreshButton()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A preferences file shared by name, holding the saved shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved name wins, then the playlist's mode, then the service's, then SEQUENTIAL. For
	 * example, with "SHUFFLE" saved the result is SHUFFLE whatever the playlist holds. A saved
	 * name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (null != savedMode)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (null == mode)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With no saved name the mode is OFF; as with the shuffle mode, an unknown name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The mode goes onto both this list and the service's list, which may be the same object, and
	 * is persisted with commit. The menu paths pass a null message, so only the indicator button
	 * shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist(): null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, the playlist field is set directly, and the
	 * choice is persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(mode);
		}
		if (null != playlist)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Listens for SetRingtoneService results; registered in onStart and removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// syncPlayer is decided before the playlist is replaced: it is true when the
				// service has no list or a list that matches the old playlist. For example, a
				// service holding another screen's list is left alone.
				boolean syncPlayer = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					syncPlayer = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();

				// The manager's loaded list becomes the activity's list and takes the saved repeat
				// and shuffle modes before being synced with the player, shown and written back to
				// the file.
				Playlist serviceListNewer = Radio77429_PlaylistManager.getLoadedPlaylist();
				if (null != serviceListNewer)
				{
					playlist = serviceListNewer;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncPlaylistWithPlayer(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlayerUi();

					// A paused player restarts the blink, as on connection.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is expanded afresh.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except the list is not saved here, since the expansion
				// request asked for a save, and the refresh progress is hidden whether or not a
				// list arrived.
				boolean syncPlayer = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					syncPlayer = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist serviceListNewer = Radio77429_PlaylistManager.getLoadedPlaylist();
				if (null != serviceListNewer)
				{
					playlist = serviceListNewer;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncPlaylistWithPlayer(playlist);
					refreshPlaylistView();
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshButton();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status acts, hiding the refresh progress; a status name
				// that is not a constant makes valueOf throw.
				String statusCode = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
			{
				// A missing or unknown state name makes valueOf throw.
				String stateValue = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state)
				{
					// Preparing shows the pause button and clears the progress before the track
					// starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						// clear the progress bar and time label
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets the progress and shows the play button.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// don't clear the title if the player is stopped because there are no
						// tracks in the play list
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing refreshes the controls, which restarts the once-a-second progress
					// updates.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused blinks the time label instead of updating it.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
			{
				// show the seconds position of playback
				if (null != seekBar)
				{
					// The seek position arrives as an extra, 0 when missing, and drives the bar
					// and the label.
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a real text is blanked while the
				// service is stopped and a real title is already shown.
				if (null == nowPlaying || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it as it is.
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Runs off the main thread over the shared playlist and services, returning whether any
		 * cache record changed. With a bound player it also sets the current track's state and
		 * corrects stale playing states; without one it only reconciles the cached flags with the
		 * files. The loops check isCancelled before each item.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isConnected();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem(): AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// For example, an item flagged cached whose file has gone, or
								// whose storage is unavailable, loses the flag; an item marked
								// DOWNLOADED without the flag gets it when the file exists and is
								// reset to NONE when not.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
									{
										audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setItemFlag(url, true);
									}
									else
									{
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started only while the network is up, and
								// starting one does not count as a change; a PLAYING or STREAMING
								// state left on a track that is not the current one becomes
								// STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										audioCacheService.downloadDefault(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
								{
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// PAUSED while paused, and is left untouched when the service is
							// stopped.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							if (audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// Same file checks as above, with continue skipping items that
								// need no change.
								if (cacheItem.cached)
								{
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setItemFlag(url, true);
									}
									else
									{
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only for a finished, uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
