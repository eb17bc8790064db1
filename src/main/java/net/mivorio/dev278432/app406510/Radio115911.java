/*
 * Radio screen that lists a playlist of audio items, binds to the audio and cache services, and
 * mirrors their playback state in its controls. The playlist is either built at once from resource
 * arrays or loaded and expanded by the playlist manager service, whose broadcasts return the
 * result through PlaylistManagerReceiver; syncPlayerPlaylist then carries the player's current
 * track onto it. refreshList and the service connection share the autoplay fields, and whichever
 * finds both a playlist and a bound player consumes them. A per-track context menu drives sound,
 * share, download and track info actions; track info is fetched while dialog 3 is up and shown in
 * dialog 2.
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

public class Radio115911 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by saveState and restoreScrollPosition, which read and set the first visible row
	 * through it.
	 */
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSession cacheEntry;
	/**
	 * Set in onCreateOptionsMenu, null while the menu has no refresh item; showRefreshAction
	 * records a deferred request in startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	/**
	 * True once the cache service connection reports connected; cleared on disconnect and in
	 * onStop.
	 */
	private boolean cacheBound;
	/**
	 * Holds the result of bindService for the cache service, so onStop unbinds only a bind that
	 * succeeded and a failed bind is tried again on the next start.
	 */
	private boolean cacheBindRequested;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio115911.CacheSyncTask cacheSyncTask;

	private int toolbarColor;
	/**
	 * Tint used until applyToolbarColor resolves one from the toolbar theme or from the swatch
	 * title color.
	 */
	private int tintColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Marks a bind to the audio service as requested, so onStart does not bind a second time
	 * before the connection arrives; onStop unbinds when this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Visibility the blinker gives the time view on its next tick; it flips each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * These flags gate both the context menu entries and the actions behind them; notification and
	 * alarm start off, share starts on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is pinned to the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. refreshList or the
	 * service connection consumes it, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests autoplay of track 0; cleared once an autoplay attempt has been made.
	 */
	private boolean autoPlayPending;

	private boolean configChanging;
	protected RecyclerView recyclerView;

	/**
	 * Ticks once a second while the service is playing: it shows the position on the seek bar when
	 * there is one and as text, with -1 shown as 0:00. It reposts itself only while isPlaying is
	 * true, so the chain ends by itself after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Without a seek bar, only the time text is updated, and the repost goes
					// through the time view.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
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
	 * Created with the activity on the main thread, so posted work runs there; the track info
	 * pieces and showTrackInfoDialog post through it.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flashes the time view by toggling its visibility; started on Paused, stopped on the other
	 * states and in onStop with the view made visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio115911_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	private static boolean defaultEnabled = true;

	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The superclass must run first, since it sets the content view the lookups below rely on.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio115911_activity_title);

		// Swaps the stub for radio_controls; if inflation yields nothing, the stub is hidden so no
		// empty area remains.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated root keep the id given in radio_controls rather
			// than taking the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View entity = musicControls.inflate();
			if (entity == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is wired only if the layout has it; updatePlayButtons looks play and pause
		// up again later when they were not found.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and used for the app name in the share text fallback.
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppUtils.getAppNameResId(this);
		}

		// True when a track info fetch was running before recreation; together with
		// showingTrackInfo it changes the max age of the playlist load below.
		boolean gettingInfo = false;

		// Restores what onSaveInstanceState wrote; the keys must match those there exactly,
		// including LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// The extra counts only on a fresh start, so recreation after rotation does not replay
			// the requested track.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is wanted only on a fresh launch that did not come from the
		// notification.
		autoPlayPending = savedInstanceState == null && !startedFromNotification;

		// When the manager is not already loading, either load the saved expandable playlist or
		// build a fixed one from resources; otherwise the manager's broadcast delivers the
		// playlist later.
		if (!Radio115911_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio115911_track_types, R.array.Radio115911_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge;
				// A dialog or fetch in progress at recreation passes a max age of 0 ms instead of
				// 86400000 ms.
				if (showingTrackInfo || gettingInfo) {
					maxAge = 0L;
				} else {
					maxAge = 86400000L; // Cache for 24 hours
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays in the
				// radio_playlist folder, with the stored shuffle mode, repeat off and the class
				// name as id, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.folder = "Radio115911/radio_playlist";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio115911_track_files, R.array.Radio115911_track_titles, R.array.Radio115911_track_descriptions, R.array.Radio115911_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A fresh start still has to decide whether the refresh item is needed; a recreated
			// activity keeps the saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio115911_track_types, R.array.Radio115911_track_files);
				needsRefresh = playlistExpandable;
			}
			// If the manager is expanding, refresh progress is shown now, or once the menu exists.
			if (Radio115911_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the toolbar theme's text color until a swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is always shown as an action with its own icon, or removed entirely when
		// shareMenuShown is false.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is carried out here.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean added = super.onPrepareOptionsMenu(menu);

		return added;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int titleColor) {
		// -1 means there is no swatch color, so the controls keep their background, while the
		// title color is still applied.
		if (rgbColor != -1) {
			toolbarColor = rgbColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	/**
	 * With -1, the tint comes from the toolbar theme's text color when R.attr.toolbar_theme
	 * resolves to a non-zero theme; otherwise the given color is used. The tint then recolors the
	 * play, pause and stop icons with SRC_IN, which keeps their shape but replaces their color,
	 * and the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeId);
				tintColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			tintColor = color;
		}
		accentColor = tintColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);
			accentColor = ThemeUtils.getAccentColor(themedContext, tintColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A false handled passes the item on to the superclass; the shuffle cases do so even after
		// changing mode, the repeat cases only when there is no playlist.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh: {
			saveState();
			refreshPlaylist();

			String eventName = getAnalyticsEventName();
			String activityName = getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio115911");
			break;
		}
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			// The share text prefers the service's now-playing text plus the URI of a remote item,
			// then the playlist's current item, then a generic message with the app name. Example:
			// now-playing "X" on a remote item with uri "u" gives listening_to("X") + " u".
			String trackTitle = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackTitle = formatNowPlaying(playlist.getCurrentItem());
			}

			String sharedInfo = trackTitle;

			if (sharedInfo.length() == 0) {
				sharedInfo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharedInfo);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent as an intent to the service's own class rather than as a direct
				// call.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	int defaultTitleRes = -1;

	/**
	 * Asks the playlist manager to expand the playlist from the four resource arrays and save it
	 * to Radio115911_playlist.json afterwards. The playlist set first as the manager's current one
	 * carries folder, source, modes and id but no tracks. PLAYLIST_EXPANDED later ends the refresh
	 * progress shown at the end.
	 */
	private void refreshPlaylist() {
		Intent refreshIntent = new Intent("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115911_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio115911/radio_playlist";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio115911_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115911_track_files);
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115911_track_titles);
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115911_track_descriptions);
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115911_track_types);
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio115911_playlist.json");
		refreshIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);

		showRefreshAction();
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:        stringId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE:     stringId = R.string.ringtone; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Builds share text for an item. A titled item gets its non-empty artist, album and year in
	 * parentheses, comma-separated, then its URI if remote: title "T", artist "A", no album, year
	 * "1999", remote uri "u" gives "T (A, 1999) u". An untitled item uses its URI alone. An empty
	 * result stays empty instead of being wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = item.uri; // fallback to the path as the title
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}

		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Installs or updates the list adapter, restores the saved scroll row, then tries autoplay
	 * once both playlist and service exist. Playback starts only if the player is stopped, or
	 * paused on another playlist, so a paused track of this list is left alone.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115911));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// An explicit track wins over track 0; either way the request is consumed, whether or
			// not playback started.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// No autoplay was requested, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the PLAYLIST_MODE and REPEAT_MODE keys that the shuffle and repeat helpers read and
	 * write.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins, then the playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns the stored REPEAT_MODE, or OFF when none is stored; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to both the screen's and the service's playlist and stores it with commit,
	 * which writes synchronously, so getShuffleMode reads it back at once. A non-empty message is
	 * toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service through setRepeatMode and on the screen's playlist, stores it
	 * with a synchronous commit, and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Scrolls to the row that saveState kept in this activity's private preferences, or to the top
	 * when none was kept.
	 */
	private void restoreScrollPosition() {
		SharedPreferences savedState = getPreferences(MODE_PRIVATE);
		if (savedState != null) {
			int listIndex = savedState.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row (0 when there is none) plus the playlist's playback
	 * state and current index; runs on every pause and before a refresh.
	 */
	private void saveState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences savedState = getPreferences(MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();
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
	 * Expands the refresh item to show progress, or, when the menu does not exist yet, sets
	 * startProgressWhenReady so onCreateOptionsMenu does it.
	 */
	private void showRefreshAction() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A refresh progress request made before the menu item existed; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps a refresh item; saved across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int CAN_MANAGE_SYSTEM_SETTINGS = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id picks the action, as added in
		// onCreateContextMenu; -1 means no track and goes to the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1: {
			// Setting a sound needs write-settings access first; without it the settings screen is
			// offered, and onActivityResult retries with the stored request.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveTrackAs(REQUEST_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
				}
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveTrackAs(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveTrackAs(REQUEST_SET_ALARM_SOUND, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
				}
			}
			break;
		}
		case 4: {
			// Shares the item's formatted text, or the app-name message when that is empty; a
			// missing playlist or item shows a toast instead.
			if (shareAllowed) {
				Intent shareIntent = null;

				String toShare;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						toShare = formatNowPlaying(audioItem);
						if (toShare.length() == 0) {
							toShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}
		// Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata fetch.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		// Downloads a non-live item and plays it afterwards. The download carries a PendingIntent
		// for a play intent with this track, playlist id and manager prefix, and that intent holds
		// another PendingIntent that reloads Radio115911_playlist.json. Separate RequestCodes.next
		// values keep the two PendingIntents apart, since the system hands back an existing
		// PendingIntent for an equal intent with the same request code.
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = null;
						if (playlist != null) {
							currentPlaylist = playlist;
						}
						String title = audioItem.title;

						Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio115911_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
						}
						Intent restorePlaylistIntent = Radio115911_PlaylistManager.createLoadIntent(this, "Radio115911_playlist.json");
						PendingIntent pendingResult = PendingIntent.getService(this, RequestCodes.next(), restorePlaylistIntent, 0);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", pendingResult);

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Goes through the bound cache service directly, or sends the DOWNLOAD
							// intent with the same data when it is not bound.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							String eventName = getAnalyticsEventName();
							String activityName = getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio115911");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}
		// A plain download without autoplay, by the same bound-service or intent route.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;
						if (cacheService != null) {
							cacheService.downloadDefault(audioItem.uri);
						} else {
							intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case 14:
		case 15: {
			playTrack(trackIndex);

			String eventName = getAnalyticsEventName();
			String activityName = getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio115911");
			break;
		}
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing.
		case 16: {
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
				if (playingThisTrack) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
				if (playingThisTrack) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		// Resets the track's saved progress to 0, stopping playback first when it is the current
		// track, and redraws the list when anything changed. Without a cache service only the stop
		// happens.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);
				boolean listUpdated = false;
				if (playingThisTrack) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					listUpdated = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					listUpdated = true;
				}
				if (listUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes the cached file through the bound service, or with the DELETE intent when it is
		// not bound.
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					Intent intent;
					if (cacheService == null) {
						intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}

			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Last text put in the title view; saved as StatusText and compared with no_track when
	 * playback stops.
	 */
	private String statusText;

	/**
	 * Caches the title view on first use; playTrack and onStop clear the cache so the next use
	 * looks it up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts the play action for
	 * the index. Nothing is played without a service or without an adapter item at that index.
	 * Clearing trackTitleView makes updatePlaybackUi fetch the title again; when the service is
	 * not bound yet, binding with the same intent leaves that update to the connection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Used both as permission request codes and as the sound-type selector in saveTrackAs and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Pending request and track, -1 when none; they outlive the permission dialog and the settings
	 * screen and are reset after each outcome.
	 */
	private int pendingTrackIndex = -1;
	private int permissionRequestCode = -1;

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * Without it, a rationale dialog or a direct request runs, and onRequestPermissionsResult
	 * finishes with the stored index. Declining or cancelling resets the pending values.
	 */
	private void saveTrackAs(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio115911.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: act now, then clear the pending request.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Offers to open the system screen that grants write-settings access to this package; the
	 * answer comes back to onActivityResult with CAN_MANAGE_SYSTEM_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, CAN_MANAGE_SYSTEM_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private boolean ringtoneAllowed = false;

	/**
	 * Before API 23 there is no runtime check, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean ableToWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ableToWriteSettings = Settings.System.canWrite(this);
		}

		return ableToWriteSettings;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the type is a ringtone; the first failure shows a toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent toService = new Intent(this, SetRingtoneService.class);
					toService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
					toService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					toService.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(toService);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Track info dialog state, written by setTrackInfo and the track info pieces, read by
	 * resetTrackInfoDialog, and saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the track info text, taken in onSaveInstanceState, applied in
	 * resetTrackInfoDialog and reset to 0 for new info.
	 */
	int trackInfoScrollY;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows track info and dialog 3 is the progress shown during a fetch.
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so resetTrackInfoDialog and onSaveInstanceState can find its
			// child views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both ways of closing clear showingTrackInfo, so a recreated activity
						// does not reopen the dialog.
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
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and drops the pending item; removeDialog discards
			// the dialog so the next showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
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
	 * Fills the track info dialog from the track* fields; the track info pieces call it before
	 * showDialog(2), and onPrepareDialog does it for that dialog.
	 */
	static void resetTrackInfoDialog(Radio115911 radio) {
		TextView titleView;
		View heading;
		View line;
		TextView textView;

			// Does nothing unless the dialog is marked shown and its view exists.
			if (radio.showingTrackInfo) {
				if (radio.trackInfoView != null) {
					String text;
					titleView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty title shows the no-title text rather than a blank.
						text = radio.trackTitle;
						if (text == null || text.length() == 0) {
							text = radio.getString(R.string.track_has_no_title); // Song has no title
						}
						titleView.setText(text);
					}
					// Each section's heading, divider and text become visible only for a non-empty
					// value and are GONE otherwise, so absent fields take no space.
					heading = radio.trackInfoView.findViewById(R.id.artist_heading);
					line = radio.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) radio.trackInfoView.findViewById(R.id.artist_text);
					if (radio.trackArtist != null && radio.trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(radio.trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = radio.trackInfoView.findViewById(R.id.album_heading);
					line = radio.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) radio.trackInfoView.findViewById(R.id.album_text);
					if (radio.trackAlbum != null && radio.trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(radio.trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = radio.trackInfoView.findViewById(R.id.year_heading);
					line = radio.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) radio.trackInfoView.findViewById(R.id.year_text);
					if (radio.trackYear != null && radio.trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(radio.trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = radio.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = radio.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) radio.trackInfoView.findViewById(R.id.shoutcast_text);
					if (radio.trackShoutcast != null && radio.trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(radio.trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = radio.trackInfoView.findViewById(R.id.description_heading);
					line = radio.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) radio.trackInfoView.findViewById(R.id.description_text);
					if (radio.trackDescription != null && radio.trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(radio.trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) radio.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the text is laid out;
								// trackInfoScrollY is read when the post runs.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, radio.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Refills dialog 2 from the current fields each time it is shown.
			resetTrackInfoDialog(this);
			break;
		}
		// Dialog 3 is the progress dialog, and preparing it starts the fetch. The result comes
		// back through a callback that ends in showTrackInfoDialog.
		case 3: {
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its URL differs from lastBadHtml.
					// Otherwise empty stream info is shown at once.
					if (isNewFailedUrl(item.uri)) {
						pendingItem = item;
						Radio115911StreamInfoListener callback = new Radio115911StreamInfoListener(this, item);
						// The task is kept in infoTask so cancelling dialog 3 or onDestroy can
						// stop it.
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(this, item, StreamInfo.unknown());
					}
				} else {
					pendingItem = item;
					Radio115911TrackInfoCallback callback = new Radio115911TrackInfoCallback(this, item);
					// Asset items are opened under the playlist folder: folder
					// "Radio115911/radio_playlist" and uri "a.mp3" give
					// "Radio115911/radio_playlist/a.mp3"; without a playlist that folder is used,
					// and a null or empty folder leaves the uri as is.
					if (item.isAsset()) {
						String infoPath = item.uri;
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							String rootFolder = playlist != null ? playlist.folder : "Radio115911/radio_playlist";
							if (rootFolder != null && !"".equals(rootFolder)) {
								infoPath = rootFolder + "/" + infoPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(infoPath);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the request is cleared and dialog 2
							// shows just the item's title and description.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio115911ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item there is nothing to fetch, so the error runnable runs
				// instead.
				handler.post(new Radio115911TrackInfoErrorRunnable(this));
			}
			break;
		}
		}
	}

	/**
	 * Ends a stream info request: the request state is cleared at once, while the dialog swap,
	 * field update and scroll reset are posted to the handler and run there in that order.
	 */
	static void showTrackInfoDialog(final Radio115911 radio, final AudioItem item, final StreamInfo info) {
		radio.infoTask = null;
		radio.pendingItem = null;
		if (radio.handler != null) {
			radio.handler.post(new Runnable() {
				@Override
				public void run() {
					radio.removeDialog(3);
					radio.setTrackInfo(item, info);
					radio.trackInfoScrollY = 0;
					radio.showingTrackInfo = true;
					radio.showDialog(2);
					radio.isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/** Clears the request state, as showTrackInfoDialog does first; the track info pieces call it. */
	static void stopTrackInfoRequest(Radio115911 radio) {
		radio.infoTask = null;
		radio.pendingItem = null;
	}

	/** New track info is shown from the top, as showTrackInfoDialog does; the track info pieces call it. */
	static void updateTrackInfo(Radio115911 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Fills the fields for a stream. With known info, the title gets two line separators and the
	 * song title appended when there is one, and the shoutcast text lists online status, current
	 * and unique listeners, peak, max and bitrate, one per line. Null or unknown info leaves the
	 * item title and an empty shoutcast text. Artist, album and year are always emptied.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastInfo;
		if (info != null && info != StreamInfo.unknown()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastInfo = "";
		}
		trackShoutcast = shoutcastInfo;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cached path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Background pass that brings the cache service's record for each playlist item in line with
	 * files on disk and, when the player is bound, with its state. It reads the activity field,
	 * which must be set before execute. The result says whether any record changed, and
	 * onPostExecute then redraws the list unless cancelled. Checking isCancelled per item lets the
	 * cancel in onStop end the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio115911 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageMounted = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playlistAlreadyQueued = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistAlreadyQueued ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int c = 0; c < trackCount; c++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(c);
						if (audioItem != null) {
							String audioFile = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isTracked(audioFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
								// A cached record whose file is gone, or whose storage is
								// unmounted, loses its flag; a DOWNLOADED record gains the flag
								// when the file exists and falls back to NONE when it does not.
								if (cacheItem.cached) {
									if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(audioFile, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(audioFile, true);
									} else {
										activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued items start downloading once downloads are allowed; a
								// PLAYING or STREAMING mark on anything but the player's current
								// item becomes STOPPED.
								if (canDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadDefault(audioItem.uri);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									if (!playlistAlreadyQueued || !isCurrentItem) {
										activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playlistAlreadyQueued && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the player only the file checks run; a consistent record is skipped
					// with continue, so modified is set only on a real change.
					int trackCount = activity.playlist.size();
					for (int c = 0; c < trackCount; c++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(c);
						if (audioItem != null) {
							String audioFile = audioItem.uri;
							if (activity.cacheService.isTracked(audioFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioFile);
								if (cacheItem.cached) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									} else {
										activity.cacheService.setItemFlag(audioFile, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(audioFile, true);
									} else {
										activity.cacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Redraws only when the pass changed a record and was not cancelled.
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only for a non-null URL unlike lastBadHtml; null always gives false.
	 */
	private boolean isNewFailedUrl(String url) {
		boolean newUrl = false;

		if (url != null && !url.equals(lastBadHtml)) {
			newUrl = true;
		}

		return newUrl;
	}

	/**
	 * Negative positions are ignored; otherwise the row plays and a Play event is logged.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		String eventName = getAnalyticsEventName();
		String activityName = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio115911");
	}

	/**
	 * Each entry's group id picks the action in onContextItemSelected and its item id is the track
	 * index. Track info is offered only when the item exists, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private int displayRotation = -1;

	/**
	 * True when the playlist comes from the manager's expansion; saved across recreation and
	 * checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: retry the pending sound request when access was
		// granted, otherwise drop it.
		if (requestCode == CAN_MANAGE_SYSTEM_SETTINGS) {
			boolean ableToWriteSettings = canWriteSettings();
			if (ableToWriteSettings) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					saveTrackAs(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener serves both buttons and tells them apart by which; back or an outside
	 * touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Completes the request stored by saveTrackAs when the first result is granted; the
		// pending values are cleared in every case, other request codes included.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back to an expandable list: an EXPANDED status starts a new expansion, SAVED reloads
		// with the 24-hour max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio115911_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // Cache for 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Writes the keys onCreate reads back.
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate knows to load the playlist with max age 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is taken from the live dialog only while it is shown; otherwise none is saved
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Set by the stream info listener on no-page or bad-page errors and compared with item URIs by
	 * isNewFailedUrl; volatile so a write from any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when the activity becomes visible.
	 */
	@Override
	public void onStart() {
		// Binds the audio service unless a bind is done or pending, binds the cache service,
		// registers the three local receivers, and refreshes the controls from any service already
		// bound.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// The return value is kept, so a failed bind is tried again on the next start.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// this runs again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Refreshes title, time and buttons only when the bound service is playing this screen's
	 * playlist. The title is fetched only when trackTitleView is null, as after playTrack or
	 * onStop. While playing, the progress runnable is removed before being reposted so only one
	 * one-second chain runs.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows pause instead of play only while playback runs on this playlist; the buttons are
	 * looked up again when not yet found.
	 */
	private void updatePlayButtons(boolean started) {
		final boolean isPlayingThisTrack = started && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of the visible one instead of queueing
	 * another toast.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the cache sync,
		// stops blinking with the time left visible, unbinds both services, stops the progress
		// ticks, unregisters the receivers and drops cached views.
		super.onStop();

		if (playlistExpandable) {
			if (!Radio115911_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Unbinds even when only a bind was requested, since bindService registers the connection
		// before it connects.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track info fetch and drops the request and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll row and playback state on every pause and clears the
		// configuration-change mark.
		saveState();
		configChanging = false;
	}

	// Moves the player's current track and playback state over to the newly loaded list.
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// If the service holds something other than this screen's playlist and the new
				// list does not match it, the service is left untouched.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the playing item;
					// otherwise that item is searched in the new list by item, then by URI, so a
					// reordered list finds it at its new position.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							newIndex = newPlaylist.indexOf(oldTrack);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(oldTrack.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new list's cursor as it is.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Playback state is copied whenever the service had a playlist; then the service
				// takes the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts for this screen's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list; true also when the service has no playlist.
				boolean playlistAlreadyQueued = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Stored repeat and shuffle modes override those in the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sourcePlaylist = Radio115911_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);

					refreshList();
					// Hands the adopted list back to the manager and saves it.
					savePlaylist();

					if (playlistAlreadyQueued) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlaybackUi();

					// A paused track of this list flashes the time again.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistAlreadyQueued = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sourcePlaylist = Radio115911_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);

					refreshList();

					if (playlistAlreadyQueued) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				// Expansion finished: the refresh progress ends.
				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the playlist is built by expansion.
				refreshPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	/**
	 * Asks the manager to load Radio115911_playlist.json with the given max age in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.action.LOAD", null, this, Radio115911_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio115911_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(loadIntent);
	}

	/**
	 * The playlist is handed over as the manager's current playlist before the SAVE action starts,
	 * so the save works on this list.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.action.SAVE", null, this, Radio115911_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio115911_playlist.json");

		Radio115911_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist listPlaylist = audioService.getPlaylist();
					if (listPlaylist != null && listPlaylist.size() != 0) {
						if (playlist.matches(listPlaylist)) {
							playlist = listPlaylist;
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(listPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
					}
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up the time view once and keeps it; without the view this does nothing.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts, ignoring all of them while the
	 * service is not playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, otherwise valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState) {
				// Stopped resets progress and time, shows play, stops blinking, and empties the
				// title unless it already shows no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayButtons(false);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				// Preparing shows the now-playing text and the pause button and resets progress
				// and time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Playing restarts the progress ticks through updatePlaybackUi and stops any
				// blinking.
				case Playing:
					updatePlaybackUi();

					updatePlayButtons(true);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so rows can reflect it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title text.
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.switchCurrentFile("audio_cache.dat");

			cacheService.loadFileIfAvailable("Radio115911_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// cacheService keeps its reference here; onStop clears it.
			cacheBound = false;
			cacheEntry = null;
		}
	};

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running metadata fetch and its item, null when idle; cleared on completion, cancel and
	 * destroy.
	 */
	private View trackInfoView;
	TrackInfoTask infoTask;
	AudioItem pendingItem;

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play uses the playlist's current index, or 0 without a playlist, and goes through
			// the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(playIntent);

					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio115911");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it plays this list; otherwise only
				// the local cursor moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF
				// when there is no playlist or no mode.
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
}
