/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView, and sends play, pause, stop, previous and next requests to a bound
 * AudioService as start-service intents. onStart binds the player and cache services and registers
 * three local broadcast receivers. The service callbacks and those receivers keep the buttons,
 * time display, seek bar and title in step with the service, and onStop undoes each bind and
 * registration. The playlist field is shared with the list adapter, the player service and the
 * playlist-manager service, and isPlayingThisPlaylist gates most UI updates on whether the service
 * holds a matching playlist. Auto-play waits until both the playlist and the service exist, so it
 * is tried both when the service connects and when the playlist view is refreshed.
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
 * The activity is the click listener for its own buttons and the item-click and context-menu
 * listener for the playlist adapter, so all of those callbacks come back to this one object.
 */
public class Radio86589 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it,
	 * prepareTrackInfoDialog reapplies it, and each newly shown set of info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The track fields below hold the text shown in the track info dialog (dialog 2). They are
	 * written just before that dialog opens and survive recreation through the saved instance
	 * state.
	 */
	String trackAlbum;
	String trackArtist;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog (3) is up, and it
	 * is saved so that a recreated activity knows a fetch was running.
	 */
	AudioItem trackInfoItem;
	String trackShoutcast;
	String trackTitle;
	String trackYear;
	/**
	 * True while dialog 2 is showing. The dialog's OK and cancel handlers clear it, and it decides
	 * whether onCreate loads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Running info fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and nulled as soon as a result arrives.
	 */
	TrackInfoTask infoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Static, so the toolbar setting is shared by every instance. isToolbarEnabled returns it.
	 */
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Either the uri of the last stream whose status page could not be read, or the html passed to
	 * onError. isNewHtml compares against it so the same failing stream is not fetched again.
	 * Being volatile, a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
	 * runs. onStart checks both so it never binds twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheBound;
	/**
	 * Holds the boolean returned by bindService for the cache service. A false result leaves it
	 * unset, so onStop skips unbinding and the next onStart tries again.
	 */
	private boolean cacheBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. The first
	 * auto-play attempt made with both a playlist and a service consumes it and plays track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * progressPending records that the refresh animation was requested before the menu item
	 * existed, and onCreateOptionsMenu replays it. refreshPending decides whether the refresh item
	 * stays in the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * These two fields hold a ringtone request across the permission dialogs and result callbacks.
	 * A value of -1 in either means no request is pending.
	 */
	private int pendingTrackIndex;
	private int pendingRingtoneType;
	/**
	 * Index taken from the AutoPlayTrack extra, or -1 when there is none. It takes priority over
	 * autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack;
	private boolean blinkOn;
	/**
	 * Starts at -1. onCreate then fills it from AppUtils.getAppNameResId, and it is passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int themeAccent;
	/**
	 * Local broadcast manager used to register and unregister the three receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcasts;
	private SetRingtoneReceiver ringtoneReceiver;
	private Radio86589.AudioServiceReceiver audioServiceReceiver;
	private Radio86589.PlaylistManagerReceiver playlistReceiver;
	/**
	 * The activity's current playlist. The adapter, the service and the playlist manager may all
	 * hold the same object, so changing its modes or index changes theirs too.
	 */
	private Playlist playlist;
	/**
	 * Background cache-reconciling task. onStop cancels it when it is set.
	 */
	private Radio86589.CacheSyncTask cacheSyncTask;
	private PlayerType playbackMode;
	/**
	 * One reusable Toast. showToast creates it lazily and replaces its text.
	 */
	private Toast toast;
	private int swatchColor;
	/**
	 * A Handler made with no arguments is bound to the Looper of the thread that constructs the
	 * activity. Info-task callbacks post their dialog changes through it.
	 */
	private final Handler handler;
	private int textColor;
	private int accentTextColor;
	private String statusText;
	/**
	 * Rotation of the default display, read in onCreate. The initial -1 means it is not read yet.
	 */
	private int displayRotation;

	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Blinker blinker;
	private Runnable progressUpdater;
	private View trackInfoView;
	private CacheSession cacheSession;

	/**
	 * Sets the field defaults and builds the service connections and runnables that the lifecycle
	 * methods later pass to bindService or post.
	 */
	public Radio86589() {
		this.trackInfoScrollY = 0;
		this.themeAccent = -1;
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
		this.playbackMode = PlayerType.STREAM;
		this.toast = null;
		// Default text colours, used until applyThemeColor replaces them.
		this.textColor = -536870913;
		this.accentTextColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.shareEnabled = true;
		this.showShareAction = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Connection for the player service. Once bound, it syncs the UI and playlist with the
		// service and runs any pending auto-play.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				// The service is taken from the binder's serviceRef. The null checks below cover
				// the case where that yields null.
				Radio86589.this.audioService =
						((AudioService) ((ServiceBinder) binder).serviceRef.get());
				Radio86589.this.serviceBound = true;
				// The UI is refreshed from the service before the playlist hand-over, and this
				// refresh only acts if the service already holds this playlist.
				Radio86589.this.updatePlaybackState();
				if ((Radio86589.this.audioService != null) && (Radio86589.this.isPlayingThisPlaylist())
						&& (Radio86589.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					Radio86589.this.startBlinking();
				}
				// If the service already has a non-empty playlist that matches this one, the
				// activity adopts the service's instance, so both share its index and state. If
				// the service has none or an empty one, the activity hands over its own playlist.
				// A non-empty, non-matching service playlist is left alone.
				if ((Radio86589.this.playlist != null) && (Radio86589.this.audioService != null)) {
					Playlist localPlaylist2 = Radio86589.this.audioService.getPlaylist();
					if ((localPlaylist2 != null) && (localPlaylist2.size() != 0)) {
						if (Radio86589.this.playlist.matches(localPlaylist2)) {
							Radio86589.this.playlist = localPlaylist2;
							Radio86589.this.audioService.playerType = AudioManager.STREAM_MUSIC;
							Radio86589.this.audioService.setAutoPlay(false);
							PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Radio86589.this.recyclerView
									.getAdapter();
							if (localPlaylistAdapter != null)
								localPlaylistAdapter.setPlaylist(localPlaylist2);
						}
					} else {
						Radio86589.this.audioService.setPlaylist(Radio86589.this.playlist);
						Radio86589.this.audioService.playerType = AudioManager.STREAM_MUSIC;
						Radio86589.this.audioService.setAutoPlay(false);
					}
					// By operator precedence this reads: stopped, or (paused and playing another
					// playlist). For example, a service paused on this same playlist is not
					// restarted.
					boolean canAutoPlay = Radio86589.this.audioService.isStopped()
							|| Radio86589.this.audioService.isPaused() && !Radio86589.this.playlist.matches(Radio86589.this.audioService.getPlaylist());
					// An explicit track index wins over the generic pending flag. Both are cleared
					// even when canAutoPlay is false, so auto-play is attempted at most once.
					if (Radio86589.this.autoPlayTrack >= 0) {
						if (canAutoPlay)
							Radio86589.this.playTrack(Radio86589.this.autoPlayTrack);
						Radio86589.this.autoPlayTrack = -1;
						Radio86589.this.autoPlayPending = false;
						return;
					}
					if (Radio86589.this.autoPlayPending) {
						if (canAutoPlay)
							Radio86589.this.playTrack(0);
						Radio86589.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the bound flag is cleared; the audioService field keeps its value.
				Radio86589.this.serviceBound = false;
			}
		};
		// Connection for the cache service. On connect it selects the cache data files.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name,
					IBinder binder) {
				Radio86589.this.audioCacheService =
						((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
				Radio86589.this.cacheBound = true;
				// Points the cache service at the shared cache file, then asks it to load this
				// screen's own cache file if that file is present.
				Radio86589.this.audioCacheService.switchCurrentFile("audio_cache.dat");
				Radio86589.this.audioCacheService.loadFileIfAvailable("Radio86589_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Radio86589.this.cacheBound = false;
				// The cache session is dropped together with the bound flag.
				Radio86589.this.cacheSession = null;
			}
		};
		// Toggles the time display while paused. INVISIBLE is used instead of GONE so the
		// controls keep their layout while it blinks.
		this.blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// Each run flips both the visibility and the flag, so successive runs alternate
				// between visible and invisible. The Blinker decides the timing, and nothing
				// happens until the time view has been looked up.
				if (Radio86589.this.timeCurrentView != null) {
					TextView timeText = Radio86589.this.timeCurrentView;
					int visibility;
					if (Radio86589.this.blinkOn)
						visibility = View.VISIBLE;
					else
						visibility = View.INVISIBLE;
					timeText.setVisibility(visibility);
					Radio86589.this.blinkOn = (!Radio86589.this.blinkOn);
				}
			}
		});
		// Polls the service position once a second while it plays. It reposts itself on the seek
		// bar when there is one, otherwise on the time view, and stops reposting as soon as the
		// service is no longer playing. A position of -1 means there is none and shows 0:00.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Radio86589.this.audioService == null)
					return;
				if (Radio86589.this.seekBar != null) {
					int position = Radio86589.this.audioService.getPosition();
					if (position != -1) {
						Radio86589.this.seekBar.setProgress(position);
						Radio86589.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio86589.this.seekBar.setProgress(position);
						Radio86589.this.setTimeText("0:00");
					}
					if (Radio86589.this.audioService.isPlaying())
						Radio86589.this.seekBar.postDelayed(Radio86589.this.progressUpdater, 1000L);
					return;
				}
				int position = Radio86589.this.audioService.getPosition();
				if (position != -1)
					Radio86589.this.setTimeText(TimeFormatter.format(position));
				else
					Radio86589.this.setTimeText("0:00");
				if (Radio86589.this.audioService.isPlaying())
					Radio86589.this.timeCurrentView.postDelayed(Radio86589.this.progressUpdater,
							1000L);
			}
		};
	}

	/**
	 * Lower-cases the literal and appends a suffix, which gives radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist object, which may be
	 * the same object. It stores the name under PLAYLIST_MODE, where getPlaylistMode reads it
	 * first, and toasts only for a non-empty message; the menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null)
			this.playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and getPlaylistMode turns it back into the value with
				// valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through its own setRepeatMode,
	 * and the name is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only when the service holds this
	 * playlist. The title is written only while the title view is not cached, so playTrack and
	 * onStop null that cache to force a rewrite. While playing, the progress updater starts one
	 * second later.
	 */
	private void updatePlaybackState() {
		if ((this.audioService != null) && (isPlayingThisPlaylist())) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null)
					setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				// A position of -1 means there is none. For example, a position of 125000 is shown
				// through TimeFormatter, while -1 shows 0:00.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Play and pause swap visibility. Pause shows only when the caller asks for playing mode and
	 * the service holds this playlist; in every other case play shows. The buttons are looked up
	 * lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playingMode) {
		boolean playing = (playingMode) && (isPlayingThisPlaylist());
		if (this.playButton == null)
			this.playButton = ((ImageButton) findViewById(R.id.play));
		if (this.playButton != null) {
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (this.pauseButton != null) {
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the time view on first use and does nothing if the layout has none.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null)
			this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(text);
	}

	/**
	 * A colour of -1 means take the text colour from the toolbar theme; if that theme attribute
	 * resolves to 0, the previous text colour is kept. accentTextColor comes from the final text
	 * colour. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
	 * but replaces its colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				color = ThemeUtils.getTextColor(themedContext);
				this.textColor = color;
			}
		} else {
			this.textColor = color;
		}
		this.accentTextColor = this.textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			int baseColor = this.textColor;
			this.accentTextColor = ThemeUtils.getAccentColor(themedContext, baseColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(this.textColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(this.textColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the share line. It uses the title, followed by any non-empty artist, album and year
	 * in brackets; remote items get the uri appended, and an item without a title uses the uri
	 * alone. For example, title Song with artist A and year 1999 gives "Song (A, 1999)", and with
	 * only album B it gives "Song (B)".
	 */
	private String getListeningText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = track.isRemote()
						? (title.length() > 0 ? title + " " : title) + track.uri
						: title;
			} else {
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0))
					text = track.uri;
			}
		}
		// An empty result stays empty, so callers can detect it and use their own fallback text
		// instead of a bare listening_to format.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Checks that external storage is currently mounted. setRingtoneForTrack calls it before any
	 * ringtone work.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One Toast is reused with its text replaced, so quick successive messages update the same
	 * toast instead of piling up. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Returns true for a non-null value that differs from the last failing one; null never counts
	 * as new. For example, after a stream uri has failed, asking again with that same uri returns
	 * false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(this.lastBadHtml));
	}

	/**
	 * Asks the cache service for the local path of the uri and checks whether that file exists on
	 * disk. It returns false when the cache service is not bound or the uri is null or empty.
	 */
	private boolean cachedFileExists(String uri) {
		return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& (new File(this.audioCacheService.getCachedPath(uri)).exists());
	}

	/**
	 * statusText keeps the last title so it can be saved, restored, and compared against the
	 * no_track placeholder by the receivers.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so this returns
	 * true. From API 23 the user grants it on a system settings page, and Settings.System.canWrite
	 * reports the current answer.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. A back
	 * press or outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Expanding the refresh action view shows progress. If the menu is not built yet, the request
	 * is recorded in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		this.progressPending = pending;
	}

	/**
	 * Collapses the action view if it exists and always clears the pending flag, so a later
	 * onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem);
		this.progressPending = false;
	}

	private void startBlinking() {
		if (this.blinker != null)
			this.blinker.start();
	}

	/**
	 * Ends with the time visible, so stopping mid-blink never leaves it hidden. It does nothing
	 * while the time view is not looked up yet.
	 */
	private void stopBlinking() {
		if ((this.blinker != null) && (this.timeCurrentView != null)) {
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets both the seek bar and the time text to the start, looking up the seek bar if it is
	 * not cached.
	 */
	private void resetProgress() {
		if (this.seekBar == null)
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system write-settings page for
	 * this package with request code 50, which onActivityResult uses to resume; any other outcome
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Radio86589.this.pendingRingtoneType = -1;
							Radio86589.this.pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
							Radio86589.this.startActivityForResult(intent, 50);
							return;
						default:
							Radio86589.this.pendingRingtoneType = -1;
							Radio86589.this.pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio86589.this.pendingRingtoneType = -1;
						Radio86589.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, a
	 * device without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The request code doubles as the ringtone kind: 1 is ringtone, 2 is notification, and 3 is
	 * alarm, matching the context-menu groups and the cases in onRequestPermissionsResult. Without
	 * storage permission it asks and leaves the pending fields for the result callback. With
	 * permission it acts at once and then clears them.
	 */
	private void setRingtoneOrRequest(int requestCode, int trackIndex) {
		this.pendingRingtoneType = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog comes first, and
			// only its OK button makes the actual permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Radio86589.this.pendingRingtoneType = -1;
									Radio86589.this.pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The pending kind is passed as the request code, so
									// onRequestPermissionsResult can pick the ringtone type from
									// it.
									ActivityCompat.requestPermissions(Radio86589.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Radio86589.this.pendingRingtoneType);
									return;
								default:
									Radio86589.this.pendingRingtoneType = -1;
									Radio86589.this.pendingTrackIndex = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio86589.this.pendingRingtoneType = -1;
								Radio86589.this.pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index gives an
	 * item, that the item is not a live stream, and, for the ringtone type only, that the device
	 * has telephony. Each failure shows its own long toast. Otherwise it starts SetRingtoneService
	 * with the item, the playlist folder and the type.
	 */
	private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex))
					item = this.playlist.getItem(trackIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra(
							"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value. The
	 * callers in this class pass only those three types.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. maxAge is in milliseconds, so
	 * 86400000 is 24 hours, and onCreate passes 0 when track info is or was showing. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.LOAD", null, this,
				Radio86589_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio86589_playlist.json");
		intent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays. It places a base playlist with the folder,
	 * source, current shuffle mode and repeat OFF on the manager, then sends the resource ids and
	 * asks for a save after expanding. The refresh animation runs until PLAYLIST_EXPANDED arrives
	 * or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent localIntent = new Intent(
				"net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio86589_PlaylistManager.class);
		Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
		localPlaylistExpander.folder = "Radio86589/radio_playlist_138";
		localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		localPlaylistExpander.shuffleMode = getPlaylistMode();
		localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, the same id that onCreate gives the playlist it
		// builds directly.
		localPlaylistExpander.id = getClass().getName();
		Radio86589_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio86589_track_files);
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio86589_track_titles);
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio86589_track_descriptions);
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio86589_track_types);
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio86589_playlist.json");
		localIntent.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll row. It then tries the deferred auto-play with the same
	 * stopped-or-paused-elsewhere rule as the service callback. Whenever both a playlist and a
	 * service exist, autoPlayPending ends up cleared, even if no track started.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null)
			return;
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, this.playlist,
							R.layout.audio_list_row_radio86589));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		restoreListPosition();
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
					playTrack(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending)
					return;
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
					playTrack(0);
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Looks for the mode in order: the saved preference, the activity's playlist, the service, and
	 * finally SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Returns the saved REPEAT_MODE, or OFF when nothing is stored. Unlike getPlaylistMode, it
	 * does not fall back to the playlist or the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * One named private preferences file holds both stored modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the row index that saveListPosition stored in this activity's own preferences,
	 * defaulting to 0, and scrolls the list to that row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
	 * playlist's state name and current index. It runs on pause and before a refresh, so
	 * restoreListPosition can bring the list back to the same row.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						int currentTrack = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists, the activity has a playlist, and that playlist matches
	 * the service's one. Nearly all UI updates from the service are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null) && (this.playlist != null)
				&& (this.playlist.matches(this.audioService.getPlaylist()));
	}

	/**
	 * Marks the index as current, then continues only if the adapter has an item there and the
	 * service exists. It hands the playlist to the service and sends the play action with the
	 * index. If the service is not yet bound it binds with that same intent, and the connection
	 * callback updates the UI; otherwise the UI updates at once.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (((adapter != null ? adapter.getItem(index) : null) != null)
				&& (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = AudioManager.STREAM_MUSIC;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackState write the
			// now-playing title again.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackState();
		}
	}

	/**
	 * Moves the service onto a newly loaded playlist while keeping the track that is playing. If
	 * the service's playlist is not the activity's old one but matches the new one, the current
	 * index carries over; if it neither equals the old one nor matches the new one, the method
	 * returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the service's current item.
					// Otherwise the current item is looked up in the new playlist, first as an
					// item and then by uri. For example, if the item moved from row 3 to row 5,
					// the index becomes 5, while -1 (not found) leaves the index unchanged because
					// isValidIndex rejects it.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * A negative position, which means no row, is ignored. Any other position plays that row and
	 * logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio86589");
	}

	/**
	 * The group id carries the action and the item id carries the row index, and
	 * onContextItemSelected reads both back. The track info entry (group 6) appears only for a
	 * non-null item, and the ringtone entry appears only when ringtones are enabled and the device
	 * has telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((this.ringtoneEnabled) && (hasTelephony()))
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached, passing the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
		// A vibrant colour of -1 means none is available, so the music controls keep their
		// background. The fallback colour always goes to applyThemeColor, where -1 again means use
		// the theme colour.
		if (vibrantColor != -1) {
			this.swatchColor = vibrantColor;
			if ((LinearLayout) findViewById(R.id.music_controls) != null)
				((LinearLayout) findViewById(R.id.music_controls))
						.setBackgroundColor(this.swatchColor);
		}
		applyThemeColor(fallbackColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings page opened by requestWriteSettingsPermission. The
		// permission is read again with canWriteSettings instead of relying on resultCode, and the
		// pending request resumes only if both of its fields are still set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
					setRingtoneOrRequest(this.pendingRingtoneType, this.pendingTrackIndex);
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		// Play sends the service the whole playlist and its current index (0 without a playlist).
		// Before the service is bound it does nothing.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = AudioManager.STREAM_MUSIC;
				Intent localIntent3 = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				localIntent3.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				localIntent3.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(localIntent3);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio86589");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null)
				startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service plays this playlist, it steps the service. Otherwise only the local
			// current index moves and the list redraws, so the next play starts from the new row.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
			// mode, and a toast names the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
			// from the playlist's own mode (treated as OFF when unknown).
			Playlist.RepeatMode localRepeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (localRepeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index set in onCreateContextMenu. An item id of -1 marks an item
		// not built there, and such items go to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case 1:
			// Groups 1 to 3 act only when their feature flag is on. They check write-settings
			// permission first, and then setRingtoneOrRequest checks storage permission.
			if (this.ringtoneEnabled) {
				if (canWriteSettings())
					setRingtoneOrRequest(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (canWriteSettings())
					setRingtoneOrRequest(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (canWriteSettings())
					setRingtoneOrRequest(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;
		case 4:
			if (this.shareEnabled) {
				Intent localIntent3 = null;
				if (this.playlist != null) {
					AudioItem localAudioItem2 = this.playlist.getItem(trackIndex);
					if (localAudioItem2 != null) {
						String shareText = getListeningText(localAudioItem2);
						// An item with no title and no uri gives empty text, so the share falls
						// back to a line naming the app.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeAccent));
						localIntent3 = new Intent("android.intent.action.SEND");
						localIntent3.setType("text/plain");
						localIntent3.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (localIntent3 != null)
					startActivity(localIntent3);
			}
			break;
		case 6:
			if (this.playlist != null) {
				AudioItem localAudioItem1 = this.playlist.getItem(trackIndex);
				if (localAudioItem1 != null) {
					this.trackInfoItem = localAudioItem1;
					// trackInfoItem must be set before showDialog(3), because onPrepareDialog
					// reads it to choose and start the fetch.
					showDialog(3);
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				AudioItem localAudioItem1 = this.playlist.getItem(trackIndex);
				// Download then play: builds a PendingIntent for the player's play action carrying
				// the index, playlist id, manager prefix, optional title, and a PendingIntent that
				// reloads the playlist file. The cache service fires it after downloading; without
				// a bound cache service, the same request goes out as a DOWNLOAD intent.
				if ((localAudioItem1 != null) && (localAudioItem1.isDownloadable())
						&& (!localAudioItem1.type.isLiveStream())) {
					// Each PendingIntent takes a fresh request code from RequestCodes.next(), so a
					// new one does not replace an earlier one with a matching intent.
					int requestCode = RequestCodes.next();
					Playlist localPlaylist = this.playlist;
					String title = localAudioItem1.title;
					Intent localIntent4 = new Intent(
							"net.mivorio.dev278432.app406510.audio.action.PLAY", null, this,
							AudioService.class);
					localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
					localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					if (localPlaylist != null)
						localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
								localPlaylist.id);
					localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
							Radio86589_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty()))
						localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
					Intent localLoadIntent = Radio86589_PlaylistManager.createLoadIntent(this,
							"Radio86589_playlist.json");
					localIntent4.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), localLoadIntent, 0));
					PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode,
							localIntent4, 0);
					if (localPendingIntent != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(localAudioItem1.uri, false, true,
									localPendingIntent);
						} else {
							Intent localIntent2 = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							localIntent2.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
									localAudioItem1.uri);
							localIntent2.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
							localIntent2.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
									localPendingIntent);
							startService(localIntent2);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio86589");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (this.playlist != null) {
				AudioItem localAudioItem1 = this.playlist.getItem(trackIndex);
				if ((localAudioItem1 != null) && (localAudioItem1.isDownloadable())
						&& (!localAudioItem1.type.isLiveStream())) {
					// Plain download with AUTOPLAY false. It goes through the bound cache service
					// when there is one, and otherwise through a DOWNLOAD intent to the cache
					// service.
					if (this.audioCacheService == null) {
						Intent localIntent1 = new Intent(
								"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						localIntent1.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
								localAudioItem1.uri);
						localIntent1.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						startService(localIntent1);
					} else {
						this.audioCacheService.downloadDefault(localAudioItem1.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling a download needs a bound cache service; without one, nothing happens.
			if ((this.playlist != null) && (this.audioCacheService != null)) {
				AudioItem localAudioItem1 = this.playlist.getItem(trackIndex);
				if (localAudioItem1 != null)
					this.audioCacheService.cancelDownload(localAudioItem1.uri);
			}
			break;
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio86589");
			break;
		case 16:
			// Pause and stop act only when this row is the current track of this playlist in the
			// service.
			if ((this.audioService != null) && (this.playlist != null)
					&& (this.playlist.matches(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(trackIndex))) {
				this.audioService.playerType = AudioManager.STREAM_MUSIC;
				this.audioService.setAutoPlay(false);
				startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
			}
			break;
		case 17:
			if ((this.audioService != null) && (this.playlist != null)
					&& (this.playlist.matches(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(trackIndex))) {
				this.audioService.playerType = AudioManager.STREAM_MUSIC;
				this.audioService.setAutoPlay(false);
				startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			break;
		case 18:
			// Resets the stored progress to 0. For the service's current track of this playlist it
			// also stops playback first. Without a bound cache service only that stop happens, and
			// the list redraws whenever anything changed.
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean reset = false;
				if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
					this.audioService.playerType = AudioManager.STREAM_MUSIC;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null)
						this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
					reset = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter localAdapter7 = this.recyclerView.getAdapter();
					if (localAdapter7 != null)
						localAdapter7.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Deletes the cached file, either through the bound service or through a DELETE intent
			// to the cache service.
			if (this.playlist != null) {
				AudioItem localAudioItem1 = this.playlist.getItem(trackIndex);
				if (localAudioItem1 != null) {
					if (this.audioCacheService == null) {
						Intent localIntent8 = new Intent(
								"net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						localIntent8.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI",
								localAudioItem1.uri);
						startService(localIntent8);
					} else {
						this.audioCacheService.deleteCachedFile(localAudioItem1.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcasts = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86589_activity_title);
		// The controls come from a ViewStub filled with the radio layout. If inflation returns
		// nothing, the stub is hidden.
		ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (localViewStub != null) {
			localViewStub.setLayoutResource(R.layout.radio_controls);
			// With an inflated id of NO_ID the inflated root keeps the id from its own
			// layout.
			localViewStub.setInflatedId(View.NO_ID);
			if (localViewStub.inflate() == null)
				localViewStub.setVisibility(View.GONE);
		}
		if (this.playButton == null)
			this.playButton = ((ImageButton) findViewById(R.id.play));
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null)
			this.stopButton = ((ImageButton) findViewById(R.id.stop));
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself,
		// so it can skip that relayout.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeAccent == -1)
			this.themeAccent = AppUtils.getAppNameResId(this);
		boolean infoShowing;
		// Restores the dialog, track info, title and menu flags. A saved trackInfoItem means a
		// fetch was running, so infoShowing is forced true.
		if (savedInstanceState != null) {
			infoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = infoShowing;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
			if (this.trackInfoItem != null)
				infoShowing = true;
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			infoShowing = false;
		}
		Intent localIntent = getIntent();
		boolean fromNotification;
		if (localIntent != null) {
			// The auto-play index is read only on a fresh launch, so a recreated activity does not
			// start the track again.
			this.autoPlayTrack = savedInstanceState == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = localIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
		// When the manager is idle, an expandable playlist is loaded from file and arrives later
		// by broadcast; otherwise the playlist is built at once from the resource arrays and
		// shown. When the manager is busy, its coming broadcast supplies the playlist, so only the
		// flags are set here and the animation resumes if it is expanding.
		if (!Radio86589_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio86589_track_types,
					R.array.Radio86589_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// A max age of 86400000 ms (24 hours) is used normally, and 0 when track info is
				// or was showing.
				loadPlaylist((!this.showingTrackInfo) && (!infoShowing) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
				localPlaylistExpander.folder = "Radio86589/radio_playlist_138";
				Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.addTracks(this,
						R.array.Radio86589_track_files,
						R.array.Radio86589_track_titles,
						R.array.Radio86589_track_descriptions,
						R.array.Radio86589_track_types);
				localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
				localPlaylistExpander2.shuffleMode = getPlaylistMode();
				localPlaylistExpander2.repeatMode = Playlist.RepeatMode.OFF;
				localPlaylistExpander2.id = getClass().getName();
				this.playlist = localPlaylistExpander2.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio86589_track_types, R.array.Radio86589_track_files);
			}
			if (Radio86589_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display localDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null)
			this.displayRotation = localDisplay.getRotation();
		// A colour of -1 makes applyThemeColor take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog localDialog;
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
		// fetched. Any other id goes to the superclass.
		switch (id) {
		case 2:
			// The inflated view is kept so prepareTrackInfoDialog and onSaveInstanceState can
			// reach its children.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			localDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Radio86589.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio86589.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog localProgressDialog = new ProgressDialog(this);
			localDialog = localProgressDialog;
			localProgressDialog.setMessage(getString(R.string.getting_track_info));
			localProgressDialog.setIndeterminate(true);
			localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog interrupts the task and removes dialog 3, so
					// it is built fresh next time. This happens only if a task is still running.
					if (Radio86589.this.infoTask != null) {
						Radio86589.this.infoTask.cancel(true);
						Radio86589.this.infoTask = null;
						Radio86589.this.trackInfoItem = null;
						Radio86589.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			localDialog = super.onCreateDialog(id);
			break;
		}
		return localDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is shown, the share item is always placed in the action bar with its own
		// icon; otherwise the item is removed from the menu.
		if (this.showShareAction) {
			MenuItem localMenuItem2 = menu.findItem(R.id.share);
			if (localMenuItem2 != null) {
				localMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem localMenuItem1 = localMenuItem2;
				if (localMenuItem1 != null)
					localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				localMenuItem2.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Its reference lets start and
		// stop expand or collapse it, and a start that was requested earlier is replayed now.
		if (this.refreshPending) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, localLinearLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch and drops the item and service references before the
		// activity goes away.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The row position is saved first, so refreshPlaylistView can scroll back to it when
			// the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio86589");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			// Prefers the service's now-playing text, skipping it when it equals the no_track
			// placeholder, and adds the uri for remote items. Without a service track it uses the
			// playlist's current item. The last fallback names the app.
			String text = "";
			if ((this.audioService != null) && (this.audioService.hasTrack())) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& (!nowPlaying.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem localAudioItem2 = this.audioService.getCurrentItem();
				if ((localAudioItem2 != null) && (localAudioItem2.isRemote())) {
					if (text.length() > 0)
						text = text + " ";
					text = text + localAudioItem2.uri;
				}
			} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				text = getListeningText(this.playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeAccent));
			}
			Intent localIntent = new Intent("android.intent.action.SEND");
			localIntent.setType("text/plain");
			localIntent.putExtra("android.intent.extra.TEXT", text);
			startActivity(localIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items return false so the superclass handler also receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null)
				startService(
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and playlist state are saved on every pause.
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills the track info dialog (2) from the track fields; onPrepareDialog does it for dialog 2.
	 */
	void prepareTrackInfoDialog() {
			// Each optional field shows its heading, divider line and text only when the field is
			// non-empty, and hides all three otherwise. A missing title shows the
			// track_has_no_title text. Only the description branch restores the scroll offset,
			// posted to run on the UI thread once the new text is set.
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				View localView = this.trackInfoView;
				TextView localTextView1 = (TextView) localView.findViewById(R.id.title_text);
				if (localTextView1 != null) {
					localTextView1.setText((this.trackTitle != null) && (this.trackTitle.length() > 0)
							? this.trackTitle : getString(R.string.track_has_no_title));
				}
				View localView1 = localView.findViewById(R.id.artist_heading);
				View localView2 = localView.findViewById(R.id.artist_line);
				TextView localTextView2 = (TextView) localView.findViewById(R.id.artist_text);
				if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
					if (localView1 != null)
						localView1.setVisibility(View.VISIBLE);
					if (localView2 != null)
						localView2.setVisibility(View.VISIBLE);
					if (localTextView2 != null) {
						localTextView2.setText(this.trackArtist);
						localTextView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (localView1 != null)
						localView1.setVisibility(View.GONE);
					if (localView2 != null)
						localView2.setVisibility(View.GONE);
					if (localTextView2 != null)
						localTextView2.setVisibility(View.GONE);
				}
				View localView3 = localView.findViewById(R.id.album_heading);
				View localView4 = localView.findViewById(R.id.album_line);
				TextView localTextView3 = (TextView) localView.findViewById(R.id.album_text);
				if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
					if (localView3 != null)
						localView3.setVisibility(View.VISIBLE);
					if (localView4 != null)
						localView4.setVisibility(View.VISIBLE);
					if (localTextView3 != null) {
						localTextView3.setText(this.trackAlbum);
						localTextView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (localView3 != null)
						localView3.setVisibility(View.GONE);
					if (localView4 != null)
						localView4.setVisibility(View.GONE);
					if (localTextView3 != null)
						localTextView3.setVisibility(View.GONE);
				}
				View localView5 = localView.findViewById(R.id.year_heading);
				View localView6 = localView.findViewById(R.id.year_line);
				TextView localTextView4 = (TextView) localView.findViewById(R.id.year_text);
				if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
					if (localView5 != null)
						localView5.setVisibility(View.VISIBLE);
					if (localView6 != null)
						localView6.setVisibility(View.VISIBLE);
					if (localTextView4 != null) {
						localTextView4.setText(this.trackYear);
						localTextView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (localView5 != null)
						localView5.setVisibility(View.GONE);
					if (localView6 != null)
						localView6.setVisibility(View.GONE);
					if (localTextView4 != null)
						localTextView4.setVisibility(View.GONE);
				}
				View localView7 = localView.findViewById(R.id.shoutcast_heading);
				View localView8 = localView.findViewById(R.id.shoutcast_line);
				TextView localTextView5 = (TextView) localView.findViewById(R.id.shoutcast_text);
				if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
					if (localView7 != null)
						localView7.setVisibility(View.VISIBLE);
					if (localView8 != null)
						localView8.setVisibility(View.VISIBLE);
					if (localTextView5 != null) {
						localTextView5.setText(this.trackShoutcast);
						localTextView5.setVisibility(View.VISIBLE);
					}
				} else {
					if (localView7 != null)
						localView7.setVisibility(View.GONE);
					if (localView8 != null)
						localView8.setVisibility(View.GONE);
					if (localTextView5 != null)
						localTextView5.setVisibility(View.GONE);
				}
				View localView9 = localView.findViewById(R.id.description_heading);
				View localView10 = localView.findViewById(R.id.description_line);
				TextView localTextView6 = (TextView) localView.findViewById(R.id.description_text);
				if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
					if (localView9 != null)
						localView9.setVisibility(View.VISIBLE);
					if (localView10 != null)
						localView10.setVisibility(View.VISIBLE);
					if (localTextView6 != null) {
						localTextView6.setText(this.trackDescription);
						localTextView6.setVisibility(View.VISIBLE);
						final ScrollView localScrollView = (ScrollView) localView.findViewById(R.id.scrollview);
						if (localScrollView != null) {
							localScrollView.post(new Runnable() {
								@Override
								public final void run() {
									localScrollView.scrollTo(0, Radio86589.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (localView9 != null)
						localView9.setVisibility(View.GONE);
					if (localView10 != null)
						localView10.setVisibility(View.GONE);
					if (localTextView6 != null)
						localTextView6.setVisibility(View.GONE);
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2 the views are filled. For dialog 3 the fetch for trackInfoItem starts: live
		// streams use StreamInfoTask, assets use AssetInfoTask, and anything else uses
		// RemoteInfoTask by uri.
		if (id == 2) {
			prepareTrackInfoDialog();
		} else if (id == 3) {
			final AudioItem localAudioItem = this.trackInfoItem;
			if (localAudioItem != null) {
				if (localAudioItem.type.isLiveStream()) {
					// A stream that failed before is not fetched again and goes straight to the
					// info dialog with unknown stream info.
					if (isNewHtml(localAudioItem.uri)) {
						this.trackInfoItem = localAudioItem;
						StreamInfoTask localStreamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// A null result records the uri as failing and still opens the
								// dialog, using unknown info.
								if (info == null) {
									// Remember the stream whose status page could not be read
									Radio86589.this.lastBadHtml = localAudioItem.uri;
									Radio86589.this.showTrackInfo(localAudioItem, StreamInfo.unknown());
									return;
								}
								Radio86589.this.showTrackInfo(localAudioItem, info);
							}

							@Override
							public void onError(String html, int code) {
								// Only the no-page and bad-page error codes record the html as
								// failing.
								if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
									Radio86589.this.lastBadHtml = html;
							}
						});
						this.infoTask = localStreamInfoTask;
						localStreamInfoTask.execute(new String[] { localAudioItem.uri });
						return;
					}
					showTrackInfo(localAudioItem, StreamInfo.unknown());
					return;
				}
				this.trackInfoItem = localAudioItem;
				TrackInfoCallback localListener = new TrackInfoCallback() {
					// Runs as the fetch result arrives. The fetch state is cleared at once, and
					// the dialog swap is posted to the handler.
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// A null trackInfo (tags not readable) leaves the item's title and no
						// artist, album or year.
						final String title = (trackInfo != null) ? trackInfo.title : null;
						final String album = (trackInfo != null) ? trackInfo.album : null;
						final String artist = (trackInfo != null) ? trackInfo.artist : null;
						final String year = (trackInfo != null) ? trackInfo.year : null;
						Radio86589.this.infoTask = null;
						Radio86589.this.trackInfoItem = null;
						if (Radio86589.this.handler != null) {
							Radio86589.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio86589.this.removeDialog(3);
									// An empty or missing tag title falls back to the item's own
									// title. The shoutcast text stays empty for files.
									Radio86589.this.trackTitle = (title != null) && (title.length() > 0)
											? title : localAudioItem.title;
									Radio86589.this.trackAlbum = album;
									Radio86589.this.trackArtist = artist;
									Radio86589.this.trackYear = year;
									Radio86589.this.trackShoutcast = "";
									Radio86589.this.trackDescription = localAudioItem.description;
									Radio86589.this.trackInfoScrollY = 0;
									Radio86589.this.showingTrackInfo = true;
									Radio86589.this.showDialog(2);
								}
							});
						}
					}
				};
				if (localAudioItem.isAsset()) {
					AssetInfoTask localAudioAssetInfoTask = new AssetInfoTask(localListener);
					this.infoTask = localAudioAssetInfoTask;
					try {
						String uri = localAudioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : "Radio86589/radio_playlist_138";
						// Asset path is folder plus "/" plus the uri. For example, folder
						// Radio86589/radio_playlist_138 and uri a.mp3 give
						// Radio86589/radio_playlist_138/a.mp3, and an empty folder leaves the uri
						// alone.
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
						localAudioAssetInfoTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
						});
						return;
					} catch (IOException localIOException) {
						localIOException.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio86589.this.removeDialog(3);
									Radio86589.this.setTrackInfo(localAudioItem, null);
									Radio86589.this.trackInfoScrollY = 0;
									Radio86589.this.showingTrackInfo = true;
									Radio86589.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localListener);
				this.infoTask = localRemoteInfoTask;
				localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
				return;
			}
			// With no item there is nothing to fetch, so removing dialog 3 is posted to run after
			// onPrepareDialog returns.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio86589.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
	 * dialog, filled from the stream info and shown from the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio86589.this.removeDialog(3);
					Radio86589.this.setTrackInfo(item, streamInfo);
					Radio86589.this.trackInfoScrollY = 0;
					Radio86589.this.showingTrackInfo = true;
					Radio86589.this.showDialog(2);
					Radio86589.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void clearTrackInfoViews() {
		this.infoTask = null;
		this.trackInfoItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void refreshTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * With real stream info, the title gets the song title two line separators below the item
	 * title, and the shoutcast text lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. For null or unknown info, only the item title is kept. Artist, album
	 * and year are always blank here.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		if ((streamInfo != null) && (streamInfo != StreamInfo.unknown())) {
			String separator = System.getProperty("line.separator");
			this.trackTitle = streamInfo.getSongTitle().length() > 0
					? item.title + separator + separator + streamInfo.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners),
							Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			this.trackTitle = item.title;
			shoutcast = "";
		}
		this.trackShoutcast = shoutcast;
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	/**
	 * Publishes the current playlist to the manager through its static setter, then asks it to
	 * write the JSON file. The setter runs before startService, so the playlist is in place when
	 * the request is handled.
	 */
	private void savePlaylist() {
		Intent localIntent = new Intent(
				"net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.SAVE", null, this,
				Radio86589_PlaylistManager.class);
		localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio86589_playlist.json");
		Radio86589_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(localIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 are the ringtone kinds from setRingtoneOrRequest. An empty grant array
		// counts as denied. The pending fields are cleared in every case, including unrelated
		// codes passed to the superclass.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react here. An EXPANDED status re-expands from resources,
		// SAVED reloads from file with a 24-hour max age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus localPlaylistStatus = Radio86589_PlaylistManager.getStatus(this);
			if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (localPlaylistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		// Records that the activity is being kept across a configuration change. onPause clears
		// the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view, so it is current when saved.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View localView = this.trackInfoView.findViewById(R.id.scrollview);
			if (localView != null) {
				int scrollY = localView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on each start.
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds the player service with the START action and the music stream type unless a bind
		// is done or in progress. The UI catches up in onServiceConnected.
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			Intent localIntent1 = new Intent(
					"net.mivorio.dev278432.app406510.audio.action.START", null, this,
					AudioService.class);
			localIntent1.putExtra(
					"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(localIntent1, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is not registered yet, and onStop unregisters and
		// nulls it, so each start/stop pair registers it exactly once.
		if (this.audioServiceReceiver == null) {
			IntentFilter localIntentFilter1 = new IntentFilter(
					"net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			localIntentFilter1.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter1.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			localIntentFilter1.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			localIntentFilter1.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Radio86589.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcasts.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter localIntentFilter2 = new IntentFilter(
					"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			localIntentFilter2.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			localIntentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.localBroadcasts.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
		}
		if (this.playlistReceiver == null) {
			IntentFilter localIntentFilter3 = new IntentFilter(
					"net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter3.addAction("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter3.addAction("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter3.addAction("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter3.addAction("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.ERROR");
			localIntentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.localBroadcasts.registerReceiver(this.playlistReceiver, localIntentFilter3);
		}
		// Refreshes from whatever service reference exists. Until binding completes, that may be
		// none, and the call does nothing.
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding.
		if ((this.playlistExpandable) && (!Radio86589_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		stopBlinking();
		// A completed or pending bind is undone here; both flags are reset so onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// The cache bind is undone only if it was requested successfully. Both flags are reset, so
		// onStart binds again.
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcasts.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcasts.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcasts.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Views cached in fields are dropped so they are looked up again after the next start,
		// which also forces the title to refresh.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and the player's state. It returns true when any record changed, so onPostExecute redraws
	 * the list. It reads the owner's fields directly, so owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86589 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist localPlaylist = this.owner.playlist;
			boolean cached = false;
			if ((localPlaylist != null) && (this.owner.audioCacheService != null)) {
				boolean available = NetworkState.isStorageAvailable();
				boolean connected = NetworkState.isConnected();
				if (this.owner.audioService != null) {
					boolean playingThis = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current one, so isCurrent is false for every row.
					AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					cached = false;
					// The loop checks isCancelled on each step, so a cancel from onStop ends the
					// pass early.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem audioItem1 = this.owner.playlist.getItem(i);
						if (audioItem1 != null) {
							String fullPath = audioItem1.uri;
							boolean isCurrent = audioItem1.isSameAs(currentItem);
							if (this.owner.audioCacheService.isTracked(fullPath)) {
								CacheItem cacheItem1 = this.owner.audioCacheService.getCacheItem(fullPath);
								// A record marked cached whose file is missing, or whose storage
								// is unavailable, loses the flag. A DOWNLOADED record gains the
								// flag when its file exists, and otherwise drops back to NONE.
								if (cacheItem1.cached) {
									if (!((available) && (this.owner.cachedFileExists(cacheItem1.fileName)))) {
										this.owner.audioCacheService.setItemFlag(fullPath, false);
										cached = true;
									}
								} else if (cacheItem1.state == CacheItem.CacheState.DOWNLOADED) {
									if ((available) && (this.owner.cachedFileExists(cacheItem1.fileName)))
										this.owner.audioCacheService.setItemFlag(fullPath, true);
									else
										this.owner.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
									cached = true;
								}
								CacheItem.CacheState cacheState = cacheItem1.state;
								// QUEUED records start downloading when connected, for
								// downloadable non-stream items. A PLAYING or STREAMING record
								// that is not the service's current track is marked STOPPED.
								if ((connected) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((audioItem1.isDownloadable()) && (!audioItem1.type.isLiveStream()))
										this.owner.audioCacheService.downloadDefault(audioItem1.uri);
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!playingThis) || (!isCurrent))) {
									this.owner.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.STOPPED);
									cached = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused. In any other state it is
							// left alone.
							if ((playingThis) && (isCurrent)) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused())
										continue;
									service = this.owner.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(fullPath, newState);
								cached = true;
							}
						}
					}
				} else {
					// Without a player service, only the file checks run, and no play state is
					// changed.
					int count = this.owner.playlist.size();
					cached = false;
					for (int l = 0; (l < count) && (!isCancelled()); l++) {
						AudioItem audioItem2 = this.owner.playlist.getItem(l);
						if (audioItem2 != null) {
							String fullPath2 = audioItem2.uri;
							if (this.owner.audioCacheService.isTracked(fullPath2)) {
								CacheItem cacheItem2 = this.owner.audioCacheService.getCacheItem(fullPath2);
								if (cacheItem2.cached) {
									if ((available) && (this.owner.cachedFileExists(cacheItem2.fileName)))
										continue;
									this.owner.audioCacheService.setItemFlag(fullPath2, false);
								} else {
									if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if ((available) && (this.owner.cachedFileExists(cacheItem2.fileName)))
										this.owner.audioCacheService.setItemFlag(fullPath2, true);
									else
										this.owner.audioCacheService.setItemStatus(fullPath2, CacheItem.CacheState.NONE);
								}
								cached = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService localAudioCacheService1 = this.owner.audioCacheService;
			}
			return cached;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean result = (Boolean) value;
			// The list is redrawn only for a pass that finished without cancellation and changed
			// something.
			if ((!isCancelled()) && (result) && (this.owner.recyclerView != null)) {
				RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast while the service does not hold this playlist. State changes drive
	 * the buttons, blinking and progress; position changes drive the seek bar and time; and text
	 * and error broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio86589.this.isPlayingThisPlaylist())
				return;
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, since valueOf throws for anything
				// else.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title, the pause button and a zero position, and ends
				// any blinking.
				case Preparing:
					if (Radio86589.this.audioService != null)
						Radio86589.this.setTrackTitle(Radio86589.this.audioService.getNowPlayingText());
					Radio86589.this.updatePlayPauseButtons(true);
					Radio86589.this.stopBlinking();
					if (Radio86589.this.seekBar != null)
						Radio86589.this.seekBar.setProgress(0);
					Radio86589.this.setTimeText("0:00");
					break;
				// Stopped resets the progress and clears the title, unless the title already shows
				// the no_track placeholder.
				case Stopped:
					Radio86589.this.resetProgress();
					Radio86589.this.updatePlayPauseButtons(false);
					Radio86589.this.stopBlinking();
					if ((Radio86589.this.statusText != null)
							&& (!Radio86589.this.statusText.equals(Radio86589.this.getString(R.string.no_track))))
						Radio86589.this.setTrackTitle("");
					break;
				case Playing:
					Radio86589.this.updatePlaybackState();
					Radio86589.this.updatePlayPauseButtons(true);
					Radio86589.this.stopBlinking();
					break;
				// Paused shows play and blinks the time until playback resumes or stops.
				case Paused:
					Radio86589.this.updatePlayPauseButtons(false);
					Radio86589.this.startBlinking();
					break;
				default:
					break;
				}
				// The list redraws after every state change, so each row can reflect the new
				// state.
				RecyclerView.Adapter localAdapter = Radio86589.this.recyclerView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio86589.this.seekBar != null) {
					int position = intent.getIntExtra(
							"net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					Radio86589.this.seekBar.setProgress(position);
					Radio86589.this.setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra(
						"net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
				Radio86589.this.setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped,
				// non-empty text is replaced by an empty title whenever the shown title is
				// something other than the placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((Radio86589.this.audioService != null)
							&& (Radio86589.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (Radio86589.this.statusText != null)
							&& (!Radio86589.this.statusText.equals(Radio86589.this.getString(R.string.no_track))))
						text = "";
				} else {
					text = Radio86589.this.getString(R.string.no_track);
				}
				Radio86589.this.setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED passes through with no change; only an ERROR carrying a message sets
			// the title.
			if ((!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
					&& ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))) {
				String message = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (message != null)
					Radio86589.this.setTrackTitle(message);
			}
		}
	}

	/**
	 * Applies playlist-manager results. A loaded or expanded playlist replaces the activity's one,
	 * takes the stored modes, is synced into the service and shown, and a failed load falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean handOver = true;
			if ("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// handOver is true only when the service exists and has either no playlist or one
				// matching the activity's old playlist. It is computed before the playlist field
				// is replaced.
				if ((Radio86589.this.audioService == null)
						|| ((Radio86589.this.audioService.getPlaylist() != null)
								&& (!Radio86589.this.audioService.getPlaylist().matches(Radio86589.this.playlist))))
					handOver = false;
				Playlist.RepeatMode localRepeatMode1 = Radio86589.this.getRepeatMode();
				Playlist.ShuffleMode localShuffleMode1 = Radio86589.this.getPlaylistMode();
				Playlist localPlaylist1 = Radio86589_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist1 != null) {
					Radio86589.this.playlist = localPlaylist1;
					// A loaded or expanded playlist always starts with the stored repeat mode and
					// the shuffle mode from getPlaylistMode.
					Radio86589.this.playlist.repeatMode = localRepeatMode1;
					Radio86589.this.playlist.shuffleMode = localShuffleMode1;
					Radio86589.this.syncServicePlaylist(Radio86589.this.playlist);
					Radio86589.this.refreshPlaylistView();
					// A loaded playlist is saved back right away. The expanded case below skips
					// this, because its request already asked the manager to save.
					Radio86589.this.savePlaylist();
					if (handOver) {
						Radio86589.this.audioService.setPlaylist(Radio86589.this.playlist);
						Radio86589.this.audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					Radio86589.this.updatePlaybackState();
					// A service paused on this playlist resumes blinking after the reload.
					if ((Radio86589.this.audioService != null) && (Radio86589.this.isPlayingThisPlaylist())
							&& (Radio86589.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						Radio86589.this.startBlinking();
				}
				return;
			}
			if ("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was loaded, so one is built from the resource arrays.
				Radio86589.this.expandPlaylist();
				return;
			}
			if ("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if ((Radio86589.this.audioService == null)
						|| ((Radio86589.this.audioService.getPlaylist() != null)
								&& (!Radio86589.this.audioService.getPlaylist().matches(Radio86589.this.playlist))))
					handOver = false;
				Playlist.RepeatMode localRepeatMode2 = Radio86589.this.getRepeatMode();
				Playlist.ShuffleMode localShuffleMode2 = Radio86589.this.getPlaylistMode();
				Playlist localPlaylist2 = Radio86589_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist2 != null) {
					Radio86589.this.playlist = localPlaylist2;
					Radio86589.this.playlist.repeatMode = localRepeatMode2;
					Radio86589.this.playlist.shuffleMode = localShuffleMode2;
					Radio86589.this.syncServicePlaylist(Radio86589.this.playlist);
					Radio86589.this.refreshPlaylistView();
					if (handOver) {
						Radio86589.this.audioService.setPlaylist(Radio86589.this.playlist);
						Radio86589.this.audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				// The animation stops even when the manager returned no playlist.
				Radio86589.this.stopRefreshAnimation();
				return;
			}
			if ((!"net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
					&& ("net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.ERROR"
							.equals(action))) {
				String status = intent
						.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Among error statuses, only ERROR_EXPANDING needs handling, because it must
					// stop the refresh animation that expandPlaylist started.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						Radio86589.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			"net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
		}
	}
}
