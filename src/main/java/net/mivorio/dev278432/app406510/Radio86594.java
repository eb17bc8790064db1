/*
 * Runs a radio playlist screen that shows a list of tracks, controls playback through a bound
 * AudioService, and keeps each track's cache state in step through a bound AudioCacheService. The
 * list is built directly from resource arrays, or, when it can be expanded,
 * Radio86594_PlaylistManager is asked by intent to load, expand or save it and answers by local
 * broadcast to PlaylistManagerReceiver. Both service bindings and the three local receivers are
 * set up in onStart and released in onStop, so callbacks check audioService and audioCacheService
 * for null before use. Auto-play, the track info dialogs and ringtone setting each span several
 * callbacks and keep their progress in fields such as autoPlayPending, pendingTrack and
 * pendingRingtoneType, some of which are written to the saved instance state.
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

public class Radio86594 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The list shown on screen. It is replaced as a whole when the playlist manager broadcasts a
	 * loaded or expanded list, and on service connect it is swapped for the service's own instance
	 * when the two match, so both sides then change one object.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it stays null until binding completes,
	 * so the code below checks it before each use.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; while it is null, download and delete requests are sent
	 * to AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means not yet set. onCreate fills it from AppUtils.getAppNameResId, and the value is
	 * later passed to AppUtils.getAppName to build the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * True from cache connect until disconnect or onStop.
	 */
	private boolean cacheBound;
	/**
	 * Holds the return value of bindService, so onStop unbinds cacheConnection only when a bind
	 * was actually accepted.
	 */
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder exposes its service through serviceRef; the cast expects the
			// AudioCacheService that this connection was bound to.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file first and then loads this screen's own cache file if
			// one exists; both calls run in this order on each connect.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio86594_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			dialogTask = null;
		}
	};

	/**
	 * -1 means no ringtone request is pending. The type is 1, 2 or 3 for ringtone, notification or
	 * alarm sound, and it also serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist index of the item to set as a sound; it carries the request across the
	 * write-settings screen and the permission dialog, and is reset to -1 when the request ends.
	 */
	private int pendingItemIndex = -1;
	private CacheSession dialogTask;
	/**
	 * Cancelled and cleared in onStop so a running sync stops at its next loop check.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
	 * restored by prepareTrackInfoDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched while the progress dialog is up; saved under
	 * "GettingTrackInfo" only when non-null, so a restored state resumes the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The trackInfo strings are written by showTrackInfo, read by prepareTrackInfoDialog and saved
	 * across recreation; an empty or null value hides that row in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is open; the dialog's OK button and cancel clear it, so a
	 * dismissed dialog is not reopened after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch; cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * A uri checked by hasNewHtml: a live stream whose uri equals it skips the network fetch and
	 * shows unknown stream info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list is built by the playlist manager rather than straight from resources; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; saved so a recreated screen builds the same
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for a fresh launch not opened from a notification; cleared once auto-play has been
	 * decided.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Starting colour, kept until applyToolbarColor resolves a theme or swatch colour.
	 */
	private int themeColor = -536870913;
	private int themeTint = -536870913;
	/**
	 * One Toast is created on first use and then reused, its text replaced for each prompt.
	 */
	private Toast toast = null;

	/**
	 * Last text passed to setTitleText; saved and restored, and compared with the no_track string
	 * by the service receiver.
	 */
	private String statusText;
	// Blinks the elapsed time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null)
				return;
			// blinkVisible starts false, so the first tick hides the elapsed time, and each later
			// tick flips it.
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * True between service connect and disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean bindRequested = false;

	// Ringtone and notification options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide both which entries the context menu offers and whether
	 * onContextItemSelected acts on them; with these initial values only sharing is enabled of the
	 * four options.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with the thread that constructs the activity; it defers dialog removal and the
	 * display of fetched track info to a later message.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, by refreshList or onServiceConnected, whichever has both a playlist and a
	 * service first.
	 */
	private int autoPlayTrack = -1;

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen; the result code is not read, and the permission is checked again directly.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: // From write permission
				if (canWriteSettings()) {
					// Continues to the storage-permission step only when both pending values
					// survived the trip to the settings screen.
					if (pendingRingtoneType != -1 && pendingItemIndex != -1)
						requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
				} else {
					// Cannot set ringtone
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Below Android M (API 23) there is no runtime check for writing system settings, so it counts
     * as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	/**
	 * Returns true when no TelephonyManager is available; it returns false only when the device
	 * reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system screen that grants this
	 * package the right to write settings, whose result arrives in onActivityResult with code 50;
	 * Cancel or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The uri must name this app's package so the settings screen
								// opens for this app.
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * Has three outcomes: if the storage permission is missing and a rationale is due, it asks for
	 * confirmation before requesting; if it is missing without a rationale, it requests at once;
	 * if granted, it sets the sound now.
	 */
	private void requestStoragePermissionAndSet(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale flag is true after the user has already denied the permission once
			// without choosing not to be asked again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the ringtone type, which matches
										// pendingRingtoneType at this point, so
										// onRequestPermissionsResult knows which kind of sound to
										// set.
										ActivityCompat.requestPermissions(Radio86594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// Same scheme as above: type 1, 2 or 3 comes back as the request code.
				ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has been granted. Start ringtone setter
			switch (type) {
				// Maps the local type to RingtoneManager's constant: 1 to TYPE_RINGTONE, 2 to
				// TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value does nothing.
				case 1:
					setAsRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request ends here because setAsRingtoneOfType hands the work to a service
			// straight away.
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used when requesting. For example, code 2 with a
	 * grant sets the notification sound from pendingItemIndex; a denial or an empty result does
	 * nothing. The pending values are cleared for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Start ringtone setter
					setAsRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Start ringtone setter
					setAsRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Start ringtone setter
					setAsRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list if it is no older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.action.LOAD", null, this,
				Radio86594_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86594_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Checks in this order: mounted external storage, a playlist, a valid index, not a live
	 * stream, and a phone-capable device for ringtones. Each failure shows a toast and stops. On
	 * success SetRingtoneService does the work and reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtoneOfType(final int index, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index))
				audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// A live stream has no fixed file to copy, so it cannot become a sound.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs telephony; notification and alarm sounds are
				// allowed on devices without a phone.
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
	 * every caller in this class passes one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener actionNotifier,
								   final DialogInterface.OnCancelListener cancelNotifier) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionNotifier)
				.setNegativeButton(android.R.string.cancel, actionNotifier)
				.setOnCancelListener(cancelNotifier)
				.create()
				.show();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio86594_activity_title);

		// Swaps the placeholder stub for the radio controls layout; with NO_ID the inflated root
		// keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already found, the same lazy lookup
		// updatePlayPauseButtons uses.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Fills accentColor only on the first creation of this instance.
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// True when the restored state had the info dialog open or a fetch under way; it then
		// requests the saved playlist with a zero maximum age.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title bar text before any service broadcast can arrive.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean intentFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is read only on a fresh start, so recreation after a rotation
			// does not start the track again.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intentFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !intentFromNotification;

		// Three paths: while the manager is idle, an expandable list is loaded through the manager
		// and a plain list is built here; while the manager is busy, its broadcast will deliver
		// the list later.
		if (!Radio86594_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio86594_track_types, R.array.Radio86594_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
				// showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Builds the list synchronously from the four parallel resource arrays of files,
				// titles, descriptions and types.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio86594/radio_playlist_19";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						this,
						R.array.Radio86594_track_files,
						R.array.Radio86594_track_titles,
						R.array.Radio86594_track_descriptions,
						R.array.Radio86594_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				// The list exists now, so the adapter can be set and auto-play decided if the
				// service is already bound.
				refreshList();
			}
		} else {
			// Recomputes expandability only on a fresh start; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null) {
				// We were not called from an orientation change
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio86594_track_types, R.array.Radio86594_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Starts the spinner, or defers it until the menu exists, while an expansion is still
			// running.
			if (Radio86594_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarColor take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start so a player type changed in preferences takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds at most once per start; onStop clears both flags so the next onStart binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null,
					this, AudioService.class);
			// STREAM_MUSIC is the same value this screen assigns to audioService.playerType
			// everywhere; the two must stay equal.
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// Stores bindService's result, so a refused bind is retried on the next onStart and is
			// not unbound in onStop.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, keeping the pairs balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls from the service if it is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then restores
	 * the saved scroll position and decides auto-play once both the list and the service exist.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio86594));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// onServiceConnected runs the same auto-play logic, so whichever of list load and service
		// connect comes second triggers it, and the flags are cleared so it runs once. Example:
		// autoPlayTrack 2 with the service stopped plays track 2; with the service playing,
		// nothing starts but the flag still clears.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Marks the track as current, hands the playlist to the service and starts the play action
	 * with the track index. Nothing is sent when the adapter has no item at that index or the
	 * service is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item comes from the adapter rather than the playlist, so the index must be valid for
		// what the list shows.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			// Auto-play is turned off so the service plays only the requested track index.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the service's
			// now-playing text again.
			trackTitleView = null;
			// When no connection is live, binds with the play intent and returns;
			// onServiceConnected then updates the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the scroll position uses the
	 * activity-private file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Example: a saved "SHUFFLE" gives ShuffleMode.SHUFFLE. With nothing saved it falls back to
	 * the list's mode, then the service's, then SEQUENTIAL. A saved name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saved repeat mode, or OFF when none is stored; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the saved "listIndex", which defaults to the top, 0.
	 */
	private void restoreScrollPosition() {
		int index;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, as with an empty list, and position 0 is
			// stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the state is on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of the playlist's tracks with the files on disk and with the
	 * service's playback state in the background, returning a Boolean that says whether any record
	 * changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean update = false;
			if (playlist != null && audioCacheService != null) {
				// Get the current status of caches
				boolean isDataConnection = NetworkState.isConnected();
				AudioItem current;
				if (audioService != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					// Only when the service plays this playlist is its current item used;
					// otherwise an empty item stands in for it.
					if (isSamePlaylist) {
						current = audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int count = playlist.size();
					// isCancelled is checked on each pass, so cancel(true) from onStop ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(current);
						if (audioCacheService.isTracked(uri)) {
							CacheItem item = audioCacheService.getCacheItem(uri);
							// A record flagged as cached whose file is gone has its flag cleared.
							if (item.cached) {
								File cachedFile;
								if (audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
									cachedFile = null;
								} else {
									cachedFile = new File(audioCacheService.getCachedPath(item.fileName));
								}
								if (!(cachedFile != null && cachedFile.exists())) {
									audioCacheService.setItemFlag(uri, false);
									update = true;
								}
							} else {
								// Verify the cache state of a downloaded item
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									File cachedFile;
									if (audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
										cachedFile = null;
									} else {
										cachedFile = new File(audioCacheService.getCachedPath(item.fileName));
									}
									if (cachedFile != null && cachedFile.exists()) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
							}
							// Reads the state from the record fetched before this pass's updates.
							CacheItem.CacheState cacheState = item.state;
							if (isDataConnection && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									audioCacheService.downloadDefault(audioItem.uri);
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Any other track still marked as playing or streaming is reset to
								// STOPPED, so at most the current track shows as active.
								if (!isSamePlaylist || !isCurrentTrack) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
						}
						// The service's current track is marked STREAMING or PLAYING while it
						// plays and PAUSED while paused; a stopped track keeps its state.
						if (isSamePlaylist && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								update = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								update = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (audioCacheService.isTracked(uri)) {
							CacheItem item = audioCacheService.getCacheItem(uri);
							if (item.cached) {
								File cachedFile;
								if (audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
									cachedFile = null;
								} else {
									cachedFile = new File(audioCacheService.getCachedPath(item.fileName));
								}
								if (!(cachedFile != null && cachedFile.exists())) {
									audioCacheService.setItemFlag(uri, false);
									update = true;
								}
							} else {
								// Verify the cache state of a downloaded item
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									File cachedFile;
									if (audioCacheService == null || item.fileName == null || item.fileName.length() <= 0) {
										cachedFile = null;
									} else {
										cachedFile = new File(audioCacheService.getCachedPath(item.fileName));
									}
									if (cachedFile != null && cachedFile.exists()) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
							}
						}
					}
				}

			} else if (playlist != null) {
				AudioCacheService cache = audioCacheService;
			}
			return update;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean update = (Boolean) result;
			if (!isCancelled()) {
				if (update && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * If the menu item exists, its action view is expanded now; otherwise the request is recorded
	 * and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even when the menu item does not exist yet.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-built list is refreshed on return: EXPANDED starts a new expansion, and
		// SAVED reloads the saved list if it is no older than one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio86594_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the scroll position and current track each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending; its absence after a restore means no progress
		// dialog is resumed.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view; otherwise the last stored value is
		// saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The deferred-spinner and menu flags are saved so the menu and spinner look the same
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills the track info dialog from the trackInfo fields; onPrepareDialog does it for that dialog.
	 */
	void prepareTrackInfoDialog() {
				// Does nothing unless the dialog is flagged as showing and onCreateDialog has
				// inflated its view.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view;
					View header, divider;
					TextView titleText;

					// A null or empty title shows the track_has_no_title string instead.
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

					// Each of the five sections follows one pattern: a null or empty value hides
					// its heading, divider and text; otherwise all three are shown with the value.
					header = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					} else {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					} else {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					} else {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					} else {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					} else {
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The scroll is restored only when a description is present and shown.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted rather than called directly, so the scroll runs after
								// this pass has set all the texts.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown. For the progress dialog it starts the fetch that
		// matches the pending track's kind.
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TRACK_INFO_DIALOG_ID:
				prepareTrackInfoDialog();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				final AudioItem track = pendingTrack;
				// Nothing to fetch, as after a restore without a pending track; the dialog is
				// removed in a later message instead of during preparation.
				if (track == null) {
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					break;
				}
				if (track.type.isLiveStream()) {
					// A live stream whose uri differs from lastBadHtml gets a stream info fetch;
					// one equal to it goes straight to the info dialog with unknown stream info.
					if (hasNewHtml(track.uri)) {
						pendingTrack = track;

						String streamUri = track.uri;
						StreamInfoTask.ResultListener listener = new Radio86594StreamInfoListener(this, track);
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(streamUri);
					} else {
						showTrackInfo(track, StreamInfo.unknown());
					}
				} else {
					pendingTrack = track;

					// Wraps the result handler so each callback gets a new
					// Radio86594TrackInfoCallback bound to this activity and track.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							new Radio86594TrackInfoCallback(Radio86594.this, track).onTrackInfo(trackInfo);
						}
					};
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							final String uri = track.uri;
							// Falls back to the built-in folder when no playlist is loaded.
							String audioFolder = playlist != null ? playlist.folder : "Radio86594/radio_playlist_19";
							final String assetPath;
							// Example: folder "Radio86594/radio_playlist_19" and uri "a.mp3" give
							// the asset path "Radio86594/radio_playlist_19/a.mp3"; a null or empty
							// folder uses the uri alone.
							if (audioFolder == null || "".equals(audioFolder)) {
								assetPath = uri;
							} else {
								assetPath = audioFolder + "/" + uri;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									}
								});
						}
					} else {
						// Any other track is read from its uri by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(track.uri);
					}
				}
				break;
			default:
				break;
		}
	}

	void showTrackInfo(final AudioItem pendingTrack, final StreamInfo streamInfo) {
		// The fetch state is cleared at once, so a save before the posted runnable runs does not
		// restart the fetch.
		currentTask = null;
		this.pendingTrack = null;

		if (handler != null)
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

				String streaminfoText = "";
				// Compared by reference with the object StreamInfo.unknown() returns; when they
				// differ, the stream details are added.
				if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
					String newline = System.getProperty("line.separator");

					// Example: track title "Radio X" and song "Tune" give "Radio X", two line
					// separators, then "Tune"; an empty song title leaves just "Radio X".
					if (streamInfo.getSongTitle().length() > 0)
						trackInfoTitle = pendingTrack.title + newline + newline + streamInfo.getSongTitle();
					else
						trackInfoTitle = pendingTrack.title;
					// Any nonzero status reads as online, and 0 as offline.
					String statusText = getString(streamInfo.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
					streaminfoText = statusText + newline +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
				} else {
					trackInfoTitle = pendingTrack.title;
				}
				trackInfoShoutcast = streaminfoText;
				// Stream info has no artist, album or year, so those rows are hidden by
				// prepareTrackInfoDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = pendingTrack.description;

				// New info always opens at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);
				hasNewHtml(pendingTrack.uri);
			}
		});
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void clearTrackInfo() {
		currentTask = null;
		this.pendingTrack = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save playlist state
		if (playlistExpandable && !Radio86594_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops a running cache sync before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only a connection that was bound or requested, since unbinding an unknown
		// connection throws IllegalArgumentException.
		if (serviceBound || bindRequested) {
			// Unbind from the service
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
		}
		// Each receiver is unregistered and nulled, which lets onStart register a new one next
		// time.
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
		// The progress updater can be posted on either view, so it is removed from both.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		// Leaves the elapsed time visible so a stopped blink does not leave it hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	/**
	 * The current list is handed to the manager through its static setter before the SAVE intent
	 * starts, and the manager writes it to the named JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.action.SAVE",
				null, this, Radio86594_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86594_playlist.json");
		Radio86594_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item only for expandable lists and replays any spinner request made
		// before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu on to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The repeat mode entries act only when a list is loaded.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Shuffle changes return unhandled, so super.onOptionsItemSelected also receives the
			// item.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Share text comes from the service's now-playing text when it has a track, otherwise
			// from the list's current item; if both are empty it falls back to the listening_to
			// string with the app name.
			case R.id.share:
				String trackText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// Empty text or the no_track string counts as nothing playing.
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
						title = "";
					else
						title = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						// A remote item also gets its uri appended, after a space when there is a
						// title.
						if (audioItem.isRemote()) {
							if (title.length() > 0)
								title = title + " ";
							title = title + audioItem.uri;
						}
					}
					trackText = title;
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1)
						trackText = buildTrackText(playlist.getCurrentItem());
					else
						trackText = "";
				}
				if (trackText.length() == 0)
					trackText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can restore it.
				saveListState();
				expandPlaylist();
				handled = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio86594");
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio86594");
	}

	/**
	 * Each entry's item id is the playlist index and its group id the action: 6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. Entries 1 to 4 are added only when
	 * their flag allows.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no index, so the base class handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info: the pending track is set before showDialog, because onPrepareDialog reads it
		// to start the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId) {
			// Types 1 to 3 go through the same chain: storage permission first when settings can
			// be written, otherwise the write-settings request, which continues to storage on
			// return.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackText = buildTrackText(audioItem);
							if (trackText.length() == 0)
								trackText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				// Download the track and play it when the download is done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each call takes a fresh request code. PendingIntents are matched without
						// their extras, so reusing a code would hand back an older intent with an
						// old track index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
						if (currentPlaylist != null)
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
									currentPlaylist.id);
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
								Radio86594_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
						// The play intent also carries a PendingIntent that reloads the saved
						// list, plus the manager's action prefix.
						Intent loadIntent = Radio86594_PlaylistManager.createLoadIntent(this, "Radio86594_playlist.json");
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// With the cache service bound the download is requested directly;
							// otherwise an intent starts the service with the same uri and
							// auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with auto-play off.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one this does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Both ids play the track at the item's index.
			case 14:
			case 15:
				playTrack(itemId);
				logPlay = true;
				break;
			// Pause acts only when the service plays this list and this item is its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets a track's stored progress to 0; for the service's current track it also stops
			// playback first. The rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Play, download-and-play and the play ids log one analytics event.
		if (logPlay) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio86594");
		}
		return true;
	}

	/**
	 * Applies the mode to both the screen's list and the service's list, which may be different
	 * objects, then saves it so getPlaylistMode finds it later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
		if (nowPlaying != null)
			nowPlaying.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	/**
	 * The service applies the repeat mode through its own setter, and the mode is then saved so
	 * the next loaded list picks it up.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	/**
	 * Hands the manager an expander with the folder, modes and id but no tracks; the four resource
	 * array ids travel in the intent instead, and the expanded list is saved afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio86594_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio86594/radio_playlist_19";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio86594_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86594_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86594_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86594_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86594_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio86594_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * A color of -1 takes the text colour of the toolbar theme; if that theme attribute does not
	 * resolve, themeColor keeps its previous value. Buttons are tinted with SRC_IN, which keeps
	 * their shape and replaces their colour.
	 */
	private void applyToolbarColor(final int color) {
		int primaryColor;
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = primaryColor;
			}
		} else {
			themeColor = color;
		}
		themeTint = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		ImageView view;

		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}
		TextView time_now = (TextView) findViewById(R.id.time_current);
		if (time_now != null) {
			time_now.setTextColor(themeColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// -1 means no swatch colour; the control bar background is then left unchanged.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * The empty body keeps the base class's leave-hint handling from running.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
				// Plays the list's current index, or index 0 when no list is loaded.
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio86594");
            }
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves the track; otherwise only the selection in
			// the list moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
				} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles against the saved or derived mode, not the shown list's
			// field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing list or mode counts as OFF.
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

    /**
     * True only while both exist and the service's list matches the one shown.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Listen for broadcasts from the service
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen's controls reflect
			// only its own list.
			if (!isPlayingThisPlaylist())
				return;

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state string is null or not a constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					// Preparing shows the new title and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts blinking the elapsed time; Playing and Stopped stop it and
					// leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Clears the title unless it is null or already the no_track string.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						setTitleText("");
						break;
					default:
						break;
				}
				// Redraws the rows after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a title other than
				// no_track is shown, new text is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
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
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: false when no service is bound or its list
				// does not match the current one, and true when the service has no list.
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				// The manager publishes the result through a static getter; a null result changes
				// nothing.
				Playlist plist = Radio86594_PlaylistManager.getLoadedPlaylist();
				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					// The saved modes are applied before the list reaches the service.
					syncServicePlaylist(playlist);

					refreshList();
					// Writes the loaded list straight back through the manager.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updatePlaybackUi();
					// Restarts the blink when the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so a new one is built.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist plist = Radio86594_PlaylistManager.getLoadedPlaylist();
				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);

					refreshList();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				// The spinner stops even when no list was returned.
				hideRefreshAction();
			} else if (!"net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app406510.Radio86594.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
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

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null) {
				Playlist.prepare();
				// At its call sites playlist already holds newPlaylist, so an equal service list
				// skips the index search and only the playback state is copied.
				if (!nowPlaying.isEqualTo(playlist)) {
					// A service list for a different playlist is left alone and the new list is
					// not handed over.
					if (!nowPlaying.matches(newPlaylist))
						return;
					int trackIndex = nowPlaying.getCurrentIndex();
					// The service's index is kept while it still points at the item the service is
					// playing. Otherwise the item is looked up in the new list by identity, then
					// by uri; for example, an item found at 5 makes 5 current.
					if (trackIndex == -1 || !AudioItem.areSame(nowPlaying.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the service's current track in the new list
						AudioItem nowTrackInfo = audioService.getCurrentItem();
						if (nowTrackInfo != null) {
							trackIndex = newPlaylist.indexOf(nowTrackInfo);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(nowTrackInfo.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found stays -1, and the new list's current index is left as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Runs also when the service had no list, so a first list is always passed on.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void updatePlaybackUi() {
		// The controls show only the service's state for this list; for another list they are left
		// as they are.
		if (audioService == null || !isPlayingThisPlaylist())
			return;
		if (audioService.hasTrack()) {
			// The title is written only when the cached view was cleared, as playTrack and onStop
			// do.
			if (trackTitleView == null)
				setTitleText(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing first keeps repeated calls from starting two updater chains.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTimeText(String time) {
		// The view is looked up on first use and kept; onStop keeps it.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTitleText(String title) {
		// Stored even when no title view exists, so it is saved and restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    /**
     * The pause button shows only while the service plays this list; in every other case the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = false;
        if (isPlaying)
            isThisPlaylist = isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Updates the time, and the seek bar when present, once a second while the service plays,
	 * reposting itself on whichever view it updated; it stops when playback stops or onStop
	 * removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means unknown and shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Binding succeeded; from here the screen can send actions to the service directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// A service already paused on this list blinks the time at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist nowPlaying = audioService.getPlaylist();
					// A service with no list or an empty one takes this screen's list without
					// auto-play.
					if (nowPlaying == null || nowPlaying.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
					} else {
						// A matching list is adopted from the service, so both share one instance
						// and the adapter shows it.
						if (playlist.matches(nowPlaying)) {
							playlist = nowPlaying;
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(nowPlaying);
						}
					}
					// Auto-play is allowed when the service is stopped, or paused on another list;
					// a service playing anything is left alone.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag clears; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86594_activity_title);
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
	public void onDestroy() {
		// Stops any info fetch so its result does not reach a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Web links
	 * append the uri. A missing title falls back to the uri. A non-empty result is wrapped in the
	 * listening_to string; otherwise it is empty.
	 */
	private String buildTrackText(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Example: title "Song" with only album "B" gives "Song (B)"; with no artist,
				// album or year the parentheses are left out.
				if (haveArtist || haveAlbum || haveYear)
					title = title + " (";
				if (haveArtist) {
					title = title + artist;
					if (haveAlbum)
						title = title + ", " + album;
					if (haveYear)
						title = title + ", " + year;
				} else if (haveAlbum) {
					title = title + album;
					if (haveYear)
						title = title + ", " + year;
				} else if (haveYear) {
					title = title + year;
				}
				if (haveArtist || haveAlbum || haveYear)
					title = title + ")";
				// Remote items get their uri appended after a space.
				if (audioItem.isRemote()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + audioItem.uri;
				}
				trackInfo = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		// For example, "Song (A, 1999)" becomes the listening_to string with that text; an empty
		// result stays empty so callers can substitute their fallback.
		trackInfo = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
		return trackInfo;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused, its text replaced on each call; null or
			// empty text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean hasNewHtml(final String html) {
		// A null uri counts as not new, so a live stream with no uri skips the fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, which prepareTrackInfoDialog fills
				// and onSaveInstanceState reads the scroll offset from.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so the dialog is not shown
								// again after recreation.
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
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it, drops the pending track and removes the
				// dialog so it is rebuilt fresh next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Dialog ids passed to showDialog and removeDialog and checked in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
}
