/*
 * Runs a radio-style playlist screen. It builds or loads a playlist of tracks from resource
 * arrays, shows it in a RecyclerView, and turns play, pause, stop, skip, shuffle and repeat
 * requests into action intents for a bound AudioService. Loading, expanding and saving the
 * playlist are handed to Radio140623_PlaylistManager through service intents, and its results
 * return as local broadcasts that replace the playlist field and pass it to the audio service.
 * onStart binds the audio and cache services and registers three receivers, and onStop unbinds and
 * unregisters them, so playback state reaches the UI only between those calls. The track info
 * dialogs (ids 2 and 3) share the trackInfo* fields, which survive recreation through the
 * saved-state bundle. Setting a track as a ringtone, notification or alarm sound goes through
 * write-settings and storage permission steps that share pendingPermissionRequest and
 * pendingPermissionType.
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
 * Row taps from PlaylistAdapter arrive at onItemClick and row long-presses at onCreateContextMenu,
 * each with the row index; control button clicks arrive at onClick.
 */
public class Radio140623 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Used as the label of every Analytics.logEvent call in this class.
	 */
	private static final String TAG = "Radio140623";
	/**
	 * Name of the playlist file given to the playlist manager for save, load and expand, and
	 * packed into the load intent that travels with a download-then-play request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio140623_playlist.json";
	/**
	 * Loaded into the cache service once cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Radio140623_cache.dat";
	private static boolean sFlag = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, and the Stopped handlers
	 * compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private int toolbarSwatchColor;
	/**
	 * -1 until onCreate fills it. The value is later passed to AppUtils.getAppName to build the
	 * fallback share text.
	 */
	int accentColor = -1;
	/**
	 * While a permission flow runs, holds the sound type code: 1 ringtone, 2 notification, 3
	 * alarm. It doubles as the permission request code. -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, holds the playlist row index chosen for the sound. It is read back once a
	 * permission result arrives, and -1 means none.
	 */
	private int pendingPermissionType = -1;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
	 * case the playlist goes through the manager service, is saved in onStop, and is reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification. The first time both a
	 * playlist and a bound service exist, track 0 may start, and then the flag is cleared.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it and the flag is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Replaced in each onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Row index from the AutoPlayTrack extra, read only when the activity is first created. It
	 * wins over shouldAutoPlay, and -1 means no request.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Playlist shown in the list. It is replaced by manager broadcasts and, when it matches, by
	 * the service's own playlist object on connect, so both sides share one instance.
	 */
	private Playlist playlist;
	/**
	 * Set when playerConnection connects. onStop unbinds without clearing it, and only onDestroy
	 * sets it back to null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession playbackHelper;
	/**
	 * One Toast is reused so that a new message replaces the text of the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int lastRotation = -1;
	/**
	 * Overwritten by applyThemeColor, which onCreate calls with -1.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while the connection is
	 * pending. onStop also unbinds when only this flag is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Holds bindService's return value, so onStop unbinds the cache connection only when the bind
	 * was accepted.
	 */
	private boolean cacheBindRequested;
	/**
	 * These flags gate both the context menu entries and the matching actions. Ringtone,
	 * notification and alarm start off, and sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase of the time display; the blinker flips it on each tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it. It is used
	 * to defer dialog changes out of dialog callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while dialog 2 should be visible. OK or cancel clears it, and it is saved so that a
	 * recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info ScrollView. It is read from the view in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read in
	 * onPrepareDialog, and it is saved as a parcelable so the fetch starts again after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup came back as StreamInfo.unknown(). isNewHtml uses
	 * it to skip a repeat lookup, and volatile makes a write by one thread visible to the others.
	 */
	volatile String lastBadHtml;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the controls and the list, restores saved state, and then chooses how the playlist
	 * arrives. It either asks the manager to load a saved one, builds one directly from resource
	 * arrays, or waits for a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio140623_activity_title);

		// The controls layout is swapped into the stub at run time. If inflation yields no view,
		// the stub is hidden so it takes no space.
		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout rather than
			// taking one from the stub.
			playerControls.setInflatedId(View.NO_ID);
			View v = playerControls.inflate();
			if (v == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// The null checks let these lookups agree with the lazy lookups in updatePlayControls; any
		// button missing from the layout is simply skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null ) {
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

		// The list is expected in the layout. Fixed size lets RecyclerView skip relayout when only
		// item contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// The keys must match onSaveInstanceState exactly, including "LastBad7Html". A missing key
		// reads back as null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is ignored on recreation, so rotating the screen does not replay the
			// requested track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first launch gives true, a launch from a notification gives false, and any
		// recreation gives false.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, this branch decides between loading a saved copy and building
		// the list now. When the manager is busy, its broadcast will deliver the playlist instead.
		if (!Radio140623_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio140623_track_types, R.array.Radio140623_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only reuse a saved playlist that is less than a day old, unless track info is involved.
				long maxAge = 0;
				if (!showingTrackInfo && pendingTrackInfoItem == null) {
					// The limit travels to the manager as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
					// 86,400,000 ms. A limit of 0 is sent when a track info dialog is open or
					// pending.
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A list that needs no expanding is built synchronously here, with no manager
				// round trip. Its folder is also the base path for asset lookups in
				// onPrepareDialog.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio140623/radio_playlist_104";
				Playlist.PlaylistExpander resourceExpander = expander
					.addTracks(this, R.array.Radio140623_track_files, R.array.Radio140623_track_titles, R.array.Radio140623_track_descriptions, R.array.Radio140623_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				// Repeat is forced to OFF here, while the load and expand broadcasts apply the
				// saved repeat mode. The id is the class name, the same value that expandPlaylist
				// uses.
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On recreation these flags already came from the bundle, so they are recomputed only
			// on a fresh start while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio140623_track_types, R.array.Radio140623_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio140623_PlaylistManager.isExpanding(this)) {
				// Progress is only recorded as pending if the menu is not built yet;
				// onCreateOptionsMenu then shows it.
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the icon color from the toolbar theme's text color.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and it is remembered so that start and stop progress can expand
	 * and collapse it; a request for progress made earlier is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and the already-inflated menu; the true argument is
		// passed through as is.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio140623_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Dialog 2 shows track info from the audio_track_info layout, and its view is kept so
	 * onPrepareDialog can fill it on each show. Dialog 3 is an indeterminate progress dialog shown
	 * while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on both OK and cancel keeps onPrepareDialog and
							// onSaveInstanceState from treating a closed dialog as open.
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling drops the fetch and the pending item. removeDialog, rather
						// than dismiss, makes the next showDialog(3) build a fresh dialog and run
						// onPrepareDialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For id 2 it copies the trackInfo* fields into the kept view; for
	 * id 3 it starts the fetch that will later replace the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					// A null or empty title shows the track_has_no_title text instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				// Each section has a heading, a divider line and a text view, and they are shown
				// together only when the value is non-empty; otherwise all three are GONE. Because
				// showTrackInfo sets artist, album and year to "", those sections are hidden after
				// every fetch.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout. Before layout the
						// ScrollView has no content height, so scrollTo would stop at 0. The
						// offset is restored only when a description is present.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The item is read from the field, so dialog 3 needs pendingTrackInfoItem to be set
			// before showDialog(3).
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri matches lastBadHtml is not fetched again; the dialog goes
					// straight to the title-only view with StreamInfo.unknown().
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// Identity comparison with the unknown() result records this uri
								// as failed, so the next request for the same stream skips the
								// network.
								if (info == StreamInfo.unknown()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.unknown());
					}
				}
				else {
					pendingTrackInfoItem = item;
					// Files and assets use a TrackInfoCallback that reports back to this activity.
					// Assets are read through an AssetFileDescriptor, and every other uri is
					// fetched remotely.
					TrackInfoCallback listener = new Radio140623TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// The item uri is relative to the playlist folder. For example,
							// "song.mp3" with the default folder opens
							// "Radio140623/radio_playlist_104/song.mp3". An empty or null folder
							// leaves the uri unchanged.
							String filename = item.uri;
							String baseFolder = playlist != null ? playlist.folder : "Radio140623/radio_playlist_104";
							if (baseFolder != null && !"".equals(baseFolder)) {
								filename = baseFolder + "/" + filename;
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
							task.execute(assetDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.unknown());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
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
		}
	}

	/**
	 * Reloads the content ad into the same layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the player and cache services, then registers receivers for player state, ringtone
	 * results and playlist manager results. It finishes by syncing the controls in case
	 * audioService is still set from an earlier bind.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// The START action carries the music stream type, and BIND_AUTO_CREATE creates the
				// service if it is not running.
				final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio140623.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Every receiver goes through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach it. Each null check pairs with onStop setting the field to null, which
		// prevents double registration.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache syncing, unbinds both services and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio140623_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}
		// The blinker may have left the time view INVISIBLE in the middle of a blink, so the view
		// is made visible again when blinking stops.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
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
		// Dropping the cached views makes the next lookup find them again. A null trackTitleView
		// also lets syncPlaybackUi refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels an info fetch still in flight so its callback does not reach a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list scroll position, current track and player state to the activity's
		// preferences.
		saveListState();
		configChanging = false;
	}

	/**
	 * Receivers were unregistered while the activity was stopped, so any manager result sent then
	 * was missed. Asking again produces a fresh broadcast: expand again when the status is
	 * EXPANDED, or load with the 86,400,000 ms age limit when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus pmStatus = Radio140623_PlaylistManager.getStatus(this);
			if (pmStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (pmStatus == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * The keys mirror the reads in onCreate. The scroll offset is taken from the live ScrollView
	 * only while dialog 2 is showing; otherwise no offset is written, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView's -1 for no position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", TAG);
	}

	/**
	 * The group id encodes the action and the item id carries the row index, and
	 * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row index, and -1 goes to the base class. This class's
	 * onCreateContextMenu adds only groups 1, 2, 3, 4 and 6, but groups 11 to 19 are handled here
	 * too. Any handled group returns true even if it ends up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int pos = menuItem.getItemId();
		if (pos != -1) {
			Intent shareIntent = null;
			String listeningText;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 first need write-settings access. With access, applySoundAsType
				// continues to the storage permission check; without it, the user is sent to the
				// system settings screen. Both paths end in setItemAsSound.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applySoundAsType(1, pos);
						}
						else {
							requestWriteSettingsPermission(1, pos);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applySoundAsType(2, pos);
						}
						else {
							requestWriteSettingsPermission(2, pos);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applySoundAsType(3, pos);
						}
						else {
							requestWriteSettingsPermission(3, pos);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(pos);
							if (item != null) {
								listeningText = buildListeningText(item);
								// buildListeningText returns "" when the item has neither a title
								// nor a uri; the app-name text is shared instead.
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							// onPrepareDialog for id 3 reads the pending item, so it must be set
							// before showDialog.
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Queues a download of a non-live, downloadable track. With no bound cache
				// service, the service is started with a DOWNLOAD intent and AUTOPLAY false;
				// otherwise the bound service is called directly.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							Intent cacheIntent = null;
							if (audioCacheService == null) {
								Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								cacheIntent = serviceIntent;
							}
							else {
								audioCacheService.downloadDefault(item.uri);
							}
							if (cacheIntent != null) {
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling works only through a bound cache service; otherwise nothing
						// happens.
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(pos);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				// Downloads the track, then plays it. A PLAY intent for this row is wrapped in a
				// PendingIntent for the cache service to fire after the download, together with a
				// PendingIntent for the manager's load intent so the playlist can be loaded for
				// that play.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = item.title;
							Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (playlist != null) {
								intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio140623_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							Intent managerIntent = Radio140623_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). Extras are ignored when pending intents are
							// matched, so this keeps an earlier one with other extras from being
							// reused.
							PendingIntent managerPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item.uri, false, true, playIntent);
								}
								else {
									Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", TAG);
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 14:
					// fallthrough
				case 15:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", TAG);
					break;
				// Pause (16) and stop (17) act only when the row is the current index of the
				// playlist the service is playing. A long-press on any other row does nothing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean stop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (stop) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean stop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (stop) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Resets the row's saved progress to 0 and, when the row is playing now, stops
				// playback first. Either way the list is redrawn so the row shows the reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean notify = false;
						boolean stop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (stop) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							}
							notify = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							notify = true;
						}
						if (notify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly when the cache service is bound, or through a
				// DELETE service intent when it is not.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							Intent cacheIntent = null;
							if (audioCacheService == null) {
								Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
								cacheIntent = serviceIntent;
							}
							else {
								audioCacheService.deleteCachedFile(item.uri);
							}
							if (cacheIntent != null) {
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager results. A loaded or expanded playlist becomes the shown list and
	 * is handed to the player; a missing saved copy starts an expand; an expand error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced because it compares the service's playlist
				// with the old one. A service with no playlist counts as the same.
				boolean sameAsCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The saved repeat and shuffle modes overwrite those stored in the loaded
				// playlist, so the user's choices survive a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio140623_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					ensureSamePlaylist(playlist);

					refreshPlaylistView();
					// Saved right after loading, so the file is written again in its current form.
					savePlaylist();

					if (sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					syncPlaybackUi();
					// A paused track resumes its blinking time display once the new list is shown.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was loaded, so the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Works like the loaded case but does not save here, because expandPlaylist
				// already asked the manager to save after expanding. The spinner stops even when
				// no playlist came back.
				boolean sameAsCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio140623_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					ensureSamePlaylist(playlist);

					refreshPlaylistView();

					if (sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, and valueOf throws on any
				// other name. Only ERROR_EXPANDING changes the UI.
				String statusText = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the current track when it is the same list.
	private void ensureSamePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// This compares with the playlist field, which both callers set to newPlaylist
				// first. When the service's list equals it, the index search is skipped and only
				// the playback state is copied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// When the service is playing a different list, it keeps that list and nothing
					// is handed over.
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is reused when its item is still the service's current
					// item. Otherwise the current item is searched in the new list, first by item
					// and then by uri. Example: index -1 with the current item at position 5 of
					// the new list gives 5.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (-1 == currentIndex) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not valid in the new list leaves that list's own current index
					// unchanged.
					boolean hasCurrentIndex = newPlaylist.isValidIndex(currentIndex);
					if (hasCurrentIndex) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the live playback state so the list can mark the playing or paused row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * A primary color of -1 means no swatch, and the control bar background is left as it is. The
	 * complementary color goes to applyThemeColor, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int complementaryColor) {
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(complementaryColor);
	}

	/**
	 * The parameter hides the accentColor field. If the toolbar theme attribute does not resolve
	 * (0), iconColor keeps its previous value. tintColor is the theme accent computed from
	 * iconColor. SRC_IN recolors each icon while keeping its alpha shape.
	 */
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				int iconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
				this.iconColor = iconColor;
			}
		}
		else {
			iconColor = accentColor;
		}

		tintColor = iconColor;
		int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			tintColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarThemeAttrId),
				iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Mirrors the player's broadcasts into the controls. Every action is ignored unless the
	 * service is playing this screen's playlist, so another list's events never change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name; valueOf throws if it is
				// missing or unknown.
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateString);
				switch (serviceState) {
					case Playing:
						syncPlaybackUi();
						updatePlayControls(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A new track is starting, so the seek bar and time reset to zero and the
					// title is taken from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// The seek bar is looked up here when the cached field is null. The title is
					// blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so that row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra is in milliseconds and is used as the seek bar progress
				// as it is; a missing extra reads as 0.
				if (seekBar != null) {
					int msecs = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msecs);

					setCurrentTimeText(TimeFormatter.format(msecs));
				}
				else {
					int msecs = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(msecs));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title becomes no_track. If the service is stopped and the screen is not
				// already showing no_track, the title is blanked: for example, "Tune" arriving
				// after a stop shows "".
				String title = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// A player error message replaces the track title until the next title update.
				String errorStatus = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorStatus != null) {
					setTrackTitle(errorStatus);
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote
	 * item then gets " " and its uri added. Without a title the uri alone is used and no remote
	 * check is made. A non-empty result is wrapped in the listening_to string, and an empty one
	 * returns "".
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				listeningText = item.title;
				boolean havePerformer = item.artist != null && item.artist.length() > 0;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;

				if (havePerformer || haveAlbum || haveYear) {
					listeningText += " (";
					if (havePerformer) {
						listeningText += item.artist;
						if (haveAlbum) {
							listeningText += ", " + item.album;
						}
						if (haveYear) {
							listeningText += ", " + item.year;
						}
					}
					else if (haveAlbum) {
						listeningText += item.album;
						if (haveYear) {
							listeningText += ", " + item.year;
						}
					}
					else if (haveYear) {
						listeningText += item.year;
					}
					listeningText += ")";
				}

				if (item.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				listeningText = item.uri;
			}
		}

		return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
	}

	/**
	 * Records the pending type and row, then checks the storage permission. When it is granted,
	 * the type code maps to a RingtoneManager type. When it is not, a rationale dialog or a direct
	 * request follows, using the type code as request code so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void applySoundAsType(int requestCode, int pos) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = pos;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// The rationale path reads the type code from the field when
									// the user confirms, so the field must still be set at that
									// point.
									ActivityCompat.requestPermissions(Radio140623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setItemAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Codes 1 to 3 set the pending row as the matching sound type if access was granted. An empty
	 * result array, such as from an interrupted request, sets nothing. The pending fields are
	 * cleared on every path, the default one included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Write-settings access can only be granted on a system settings screen. After the user
	 * confirms, that screen opens for this package with request code 50, and onActivityResult
	 * picks up the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int pos) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = pos;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" uri opens the settings page of this app itself.
							intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	/**
	 * On return from the settings screen, the check is made again. If access is now granted,
	 * applySoundAsType resumes with the saved type and row; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1) {
					if (pendingPermissionType != -1) {
						applySoundAsType(pendingPermissionRequest, pendingPermissionType);
					}
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button argument;
	 * dismissing the dialog by back or outside touch calls the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/** Clears the fetch state, as showTrackInfo does first (the track info pieces call it). */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New track info fields are shown from the top, as showTrackInfo does once they are set. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the fetch state at once, then posts the UI work. The posted part removes the progress
	 * dialog, fills the trackInfo* fields and shows dialog 2. Callers may be inside dialog
	 * preparation or a background callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Metadata that is null or the same object as StreamInfo.unknown() is
					// treated as none: the dialog shows only the item title, and the stream
					// section is hidden.
					if (info != null && info != StreamInfo.unknown()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: station "Jazz" with song "Tune" gives "Jazz", two line
							// breaks, then "Tune". An empty song title leaves the item title
							// alone.
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A status other than 0 reads as online. The stream section then lists
						// current and unique listeners, peak, maximum and bitrate, one per line
						// with no break after the last.
						trackInfoShoutcast = (info.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Emptied so that onPrepareDialog hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so that new info opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed lookup. A null uri gives false, so
	 * it is never fetched.
	 */
	private boolean isNewHtml(String audioItemUri) {
		return audioItemUri != null && !audioItemUri.equals(lastBadHtml);
	}

	/**
	 * Handles the control bar buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before PLAY, so pressing play switches the
					// service to this list. Without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else {
						intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", TAG);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service when it is playing this list. Otherwise only
				// the local current index moves and the list redraws, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio140623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio140623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}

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

	/**
	 * Handles the options menu. The shuffle entries leave rval false, so the base class also sees
	 * them. The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		switch (item.getItemId()) {
			case R.id.share:
				String listeningText = "";
				// With no track in the service, the text comes from the playlist's current item.
				// Otherwise it comes from the service's now-playing text, skipping the no_track
				// placeholder, with the uri added for remote items. An empty result falls back to
				// the app name.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentAudioItem = playlist.getCurrentItem();
							listeningText = buildListeningText(currentAudioItem);
						}
					}
				}
				else {
					String currentTrackText = audioService.getNowPlayingText();
					if (currentTrackText != null && currentTrackText.length() > 0) {
						if (!currentTrackText.equals(getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, currentTrackText);
						}
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null) {
						if (currentAudioItem.isRemote()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentAudioItem.uri;
						}
					}
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);

				rval = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio140623.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rval = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					rval = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can return
				// to it when the new list arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", TAG);
				rval = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				rval = true;
				break;
		}
		return rval || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service's playlist matches the one shown here; every playback UI update
	 * depends on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts
		// as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid row, not a live
	 * stream, and telephony for ringtones. If all pass, SetRingtoneService gets the item, the
	 * playlist folder and the sound type. A failed check shows a toast.
	 */
	private void setItemAsSound(int pos, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Radio140623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio140623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up once and cached; onStop leaves this field in place.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so it still reaches the saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the current index, takes the item from the adapter, hands the playlist to the service
	 * and starts PLAY with that index. Nothing is played when the adapter has no item or no
	 * service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
				startService(intent);

				// syncPlaybackUi refreshes the title only when this field is null, so clearing it
				// makes the new track's title appear.
				trackTitleView = null;

				// If the connection is not up yet, the same PLAY intent is also used to bind, and
				// syncing happens in onServiceConnected.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Updates the shown playlist and the service's playlist, then writes PLAYLIST_MODE with
	 * commit, which writes synchronously, so getShuffleMode reads it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through its own setter, the shown playlist directly, and
	 * REPEAT_MODE persists it for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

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
	 * Play and pause swap places; pause shows only when playing is true and the service holds this
	 * playlist. The stop button is not changed.
	 */
	private void updatePlayControls(boolean playing) {
		boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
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
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The progress is shown by expanding the refresh item's action view. Without the item, the
	 * request is recorded for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Acts only while the service plays this list. A position of -1 shows "0:00". Pending progress
	 * callbacks are removed before one is posted 1000 ms later, so only one update chain runs.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through a static setter and the intent carries only the
	 * file name, so the setter has to run before startService.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.action.SAVE", null, this, Radio140623_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio140623_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.action.LOAD", null, this, Radio140623_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist that has the same folder, source, modes and id, and
	 * passes the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks the manager to save
	 * the result, and the refresh progress runs until PLAYLIST_EXPANDED or an expand error.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio140623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140623_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio140623/radio_playlist_104";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Playlist tempPlaylist = expander.build();
		Radio140623_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140623_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140623_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140623_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140623_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * saved scroll. A pending auto-play is performed when the service is stopped, or paused on a
	 * different list, and then cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140623));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay) {
				boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
					playTrack(0);
				}
				shouldAutoPlay = false;
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// With no saved value the list starts at row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// A saved name that is not a RepeatMode constant makes valueOf throw; a missing one gives
		// OFF.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Order of precedence: the saved preference, then the shown playlist's mode, then the
	 * service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private String getSoundTypeName(int ringtoneType) {
		String rval;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				rval = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rval = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				rval = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by setItemAsSound are accepted.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return rval;
	}

	/**
	 * On connect it syncs the controls, then reconciles playlists. A service without tracks gets
	 * this playlist. A matching service list replaces the field, so the activity and service share
	 * one object. Then a pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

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
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				if (autoPlayTrackIndex >= 0) {
					// && binds tighter than ||, so this reads as stopped, or paused on a different
					// list, the same test as in refreshPlaylistView.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service switches to audio_cache.dat and then loads CACHE_FILENAME if available, in
	 * that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackHelper = null;
		}
	};

	/**
	 * Brings cache records in line with files on storage and with live playback in the background.
	 * It returns whether anything changed, and onPostExecute redraws the list unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio140623 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean notify = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean hasWifi = NetworkState.isWifi();

				if (activity.audioService != null) {
					AudioItem currentItem = null;
					int itemCount = 0;
					boolean sameAsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Only rows of the list the service is playing can be the current item;
					// otherwise AudioItem.empty() is compared.
					if (sameAsCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(audioItemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
								boolean onStorage = false;
								// A row flagged as cached whose file is gone loses the flag. A
								// DOWNLOADED row without the flag gains it when the file exists,
								// or falls back to NONE when it does not.
								if (cacheItem.cached) {
									onStorage = activity.canUseCachedFile(cacheItem.fileName);
									if (onStorage == false) {
										activity.audioCacheService.setItemFlag(audioItemUri, false);
										notify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									onStorage = activity.canUseCachedFile(cacheItem.fileName);
									if (onStorage) {
										activity.audioCacheService.setItemFlag(audioItemUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
									}
									notify = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only on wifi, and only for downloadable
								// tracks that are not live streams.
								if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!sameAsCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
										notify = true;
									}
								}
							}
							// Only the current row of the playing list gets the live state
							// STREAMING, PLAYING or PAUSED.
							if (!sameAsCurrentPlaylist || !isCurrentItem) {
								continue;
							}
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
									notify = true;
								}
								else {
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
									notify = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
								notify = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the file checks run, and they skip the playback
					// states.
					int itemCount = 0;
					itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUri = audioItem.uri;
							if (activity.audioCacheService.isTracked(audioItemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
								boolean onStorage = false;
								if (cacheItem.cached) {
									onStorage = activity.canUseCachedFile(cacheItem.fileName);
									if (onStorage) {
										continue;
									}
									activity.audioCacheService.setItemFlag(audioItemUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									onStorage = activity.canUseCachedFile(cacheItem.fileName);
									if (onStorage) {
										activity.audioCacheService.setItemFlag(audioItemUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
									}
								}
								notify = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {

				}
			}

			return notify;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean notify = (Boolean)result;
			if (isCancelled() == false) {
				if (notify) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time each second. It reposts itself through the seek bar or the
	 * time view only while the service is playing, so the chain ends by itself on pause or stop. A
	 * position of -1 goes to the seek bar and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the time display while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Visibility comes from the flag before it flips, so successive ticks alternate
				// between visible and invisible.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * The caller passes the cache file name, which the cache service resolves to a path. It
	 * returns false when the cache service is unbound or the name is null or empty.
	 */
	private boolean canUseCachedFile(String audioItemUri) {
		if (audioCacheService != null && audioItemUri != null && audioItemUri.length() > 0) {
			File file = new File(audioCacheService.getCachedPath(audioItemUri));
			return file.exists();
		}
		return false;
	}
}
