/*
 * Runs a radio playlist screen: a RecyclerView of tracks above play, pause and stop controls, with
 * playback driven by intents sent to a bound AudioService and downloads handled by a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved through the Radio77557_PlaylistManager service, whose results come back as
 * local broadcasts and are read from the manager's static current playlist. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so every service and
 * broadcast callback runs only between those two calls. The fields playlist, audioService and the
 * auto-play flags are shared by the connection callback, the receivers and refreshList, and any of
 * them may act first. Track info is a two-step managed dialog: a progress dialog whose
 * onPrepareDialog starts a background fetch, then an info dialog filled from the trackInfo fields,
 * which also survive rotation through the saved instance state.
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
 * Acts as its own click, item-click and context-menu listener; refreshList hands this same object
 * to the PlaylistAdapter for those roles.
 */
public class Radio77557 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Internal ringtone kinds, 1 to 3, which also serve as the storage permission request codes;
	 * the switches in setRingtoneWithPermission and onRequestPermissionsResult map them to the
	 * RingtoneManager TYPE_ constants.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 3;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Used as context menu group ids, while each item id carries the playlist position.
	 * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups; onContextItemSelected handles every group listed here.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_VARIOUS = 11;
	private static final int CONTEXT_MENU_QUEUE_DOWNLOAD_VARIOUS = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_OFFLINE = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REBUFFER = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	private static boolean enableLogging = true;
	private static ParentChecker navigationHelper = new ParentChecker();

	/**
	 * Set in onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet set; onCreate fills it once, and the share handlers pass it to
	 * AppUtils.getAppName for the fallback text.
	 */
	int accentColor = -1;
	String trackInfoTitle;
	String trackInfoAlbum;

	/**
	 * Replaced whenever the manager delivers a loaded or expanded list, and by the service's own
	 * list when it connects holding a matching one.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;

	/**
	 * needRefresh decides whether the refresh item stays in the options menu; both flags are saved
	 * in the instance state so a rotation does not recompute them while the manager is busy.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	/**
	 * autoPlayPending means play from the first track, and autoPlayTrack at or above zero means
	 * play that index instead; refreshList and onServiceConnected each consume them once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Mirrors the text last given to setTrackTitle so it can be saved across rotation and compared
	 * against the no_track string.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Remembers that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStop still unbinds a connection
	 * that has not reported back yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * cacheBindRequested holds the result of bindService, and onStop unbinds the cache service
	 * only when that call succeeded.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheSyncTask cacheTask;
	private CacheSession loadState;

	/**
	 * Created with the activity, so posted work runs on its thread; showTrackInfo and
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timeHidden = false;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache service is taken from the binder's serviceRef; the shared cache file is
		// switched in before the activity's own cache file is loaded, so that load works on the
		// file that was just selected.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77557_cache.dat");
		}

		// Only the bound flag and loadState are reset here; audioCacheService keeps its reference,
		// and onStop still unbinds because cacheBindRequested stays true.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadState = null;
		}
	};

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily, so a tick before it exists changes nothing and
			// leaves timeHidden as it was.
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while isPlaying is true, so
	 * polling ends by itself after a pause or stop. A position of -1 means the service has none
	 * and is shown as 0:00.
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
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					// Returning here keeps the branch below from running as well and posting a
					// second callback in the same tick.
					return;
				}
				// Without a seek bar the same update goes to the time text only, and the next tick
				// is posted on the time view instead.
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read by clearTrackInfoData and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; onSaveInstanceState saves it, onCreate restores it, and
	 * showTrackInfo resets it to 0 so new info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; clearTrackInfoData
	 * fills the view only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is pending, and
	 * onCreate treats its presence in the saved state the same way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A URI for which isNewHtml returns false, so onPrepareDialog skips the stream info fetch for
	 * it; volatile makes a write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Starting tint values, replaced by applyToolbarTheme in onCreate and again in
	 * onToolbarSwatchReady.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int darkThemeColor = 0xDFFFFFFF;
	/**
	 * -1 means no permission flow is in progress; otherwise these hold the ringtone kind and the
	 * playlist index to apply once permission arrives.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Gate the ringtone, notification, alarm and share entries both when the context menu is built
	 * and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Set in onCreateOptionsMenu only when needRefresh is true, otherwise null, and
	 * showRefreshAction and hideRefreshAction test it.
	 */
	private MenuItem refreshItem;

	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". Title "Song" with only
	 * an artist "B" gives "Song (B)". Without a title the URL is used, and with neither the
	 * description is empty. A non-empty result is passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String track = audioItem.title;
			if (track != null && track.length() > 0) {
				description = track;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasArtist) {
							description += artist;
							if (hasYear) {
								description += ", " + year;
							}
						} else if (hasYear) {
							description += year;
						}
					}
					description += ")";
				}
				// For a remote item the URI follows after a space, so title "Song" with album "A"
				// becomes "Song (A)" followed by a space and the item's uri.
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		// An empty result stays empty instead of being wrapped, so callers can test its length and
		// fall back to the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Second step of the ringtone flow, after onContextItemSelected has checked the write-settings
	 * permission. With storage already granted it maps the kind to a RingtoneManager type and
	 * calls setRingtoneAs at once; otherwise the outcome arrives later in
	 * onRequestPermissionsResult, which reads pendingItemIndex.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		// pendingPermissionRequest holds the type constant (1 to 3) and doubles as the permission
		// request code. pendingItemIndex holds the playlist index. Both go back to -1, meaning
		// nothing is pending, on every exit path.
		pendingPermissionRequest = ringtoneType;
		pendingItemIndex = index;
		int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (granted != PackageManager.PERMISSION_GRANTED) {
			// Android returns true here only after the user has denied the permission before, so
			// the explanation dialog is shown only on a repeat request.
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (show) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read when the button is clicked, so the
										// request code is whichever kind is pending at that
										// moment.
										ActivityCompat.requestPermissions(Radio77557.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation is needed, so the permission is requested directly with the
				// ringtone kind as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Unknown kinds fall to default and do nothing, but the pending state below is cleared
			// either way.
			switch (ringtoneType) {
				case RINGTONE_TYPE:
					setRingtoneAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_TYPE:
					setRingtoneAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_TYPE:
					setRingtoneAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Opens the system page that lets this app modify system settings. The result comes back to
	 * onActivityResult with request code 50, which resumes with setRingtoneWithPermission using
	 * the pending values kept here; since canWriteSettings is true below Android M, this path is
	 * reached only on M and later.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Asks the manager service to load the saved JSON list, giving it the maximum accepted age in
	 * milliseconds; the receiver registered in onStart handles the loaded and not-loaded replies.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.action.LOAD", null, this,
				Radio77557_PlaylistManager.class);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77557_playlist.json");
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument, while
	 * dismissing the dialog with back goes to cancelHandler.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler)
				.create().show();
	}

	/**
	 * Ends a track info fetch and shows the result. The fetch fields are cleared first so that a
	 * later onPrepareDialog for the progress dialog finds no item and does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismiss, so the next showDialog builds the progress
					// dialog again and onPrepareDialog runs.
					Radio77557.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// StreamInfo.unknown() is compared by reference, so only that exact object
					// counts as no data.
					if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
						String newLine = System.getProperty("line.separator");
						String name = streamInfo.getSongTitle();
						// A current song title is appended after a blank line, so station "Jazz"
						// playing "Tune" gives "Jazz", an empty line, then "Tune".
						if (name.length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + name;
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 reads as offline and any other value as online; the five
						// lines are joined with the platform line separator.
						String status = getString(streamInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								streamInfo.bitrate);
						trackInfoShoutcast = status + newLine
								+ currentListeners + newLine
								+ peakListeners + newLine
								+ maxListeners + newLine
								+ bitrate;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream info carries no artist, album or year, so those sections are emptied
					// and clearTrackInfoData hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so the progress dialog does not restart it. */
	void dismissLastDialogIfNewerThanMillis() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void refreshTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/**
	 * Writes the mode to our list and to the service's list, which can be a separate object, then
	 * stores its name under PLAYLIST_MODE, where getPlaylistMode looks first. A null or empty
	 * message, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode while our list gets the field; the stored
	 * REPEAT_MODE is what getRepeatMode applies to each newly loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is offered only when the service is playing and also holds our list, so playback
		// of another list leaves Play showing here.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused and its text replaced, so quick repeated taps update the message
			// already on screen.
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
	 * @param color If !=-1 then use this instead of the theme primary color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			themeColor = color;
		}
		// The dark color starts equal to the theme color and becomes the accent from the themed
		// toolbar context when that attribute resolves.
		darkThemeColor = themeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			darkThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		// Tint the control buttons
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each failed precondition ends with its own toast: no external storage, no playlist, bad
	 * index, or a live stream. The copy itself is done by SetRingtoneService from the item, its
	 * folder and the RingtoneManager type sent in the intent.
	 */
	private void setRingtoneAs(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// Live streams have no fixed file to copy, so they are refused before any
					// service is started.
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone kind needs telephony.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
							i.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use, so calls before the layout is in place do nothing.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState.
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
	 * Moves our list to the index, hands the list to the service and sends the play intent with
	 * that index. startService keeps playback running apart from this activity's binding.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, so nothing plays before refreshList has attached
		// one; the current index on our list has still moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes syncWithService read the title from the service again
			// instead of keeping the old one.
			trackTitleView = null;
			// When not bound yet, syncing happens in onServiceConnected; when bound, it happens
			// now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncWithService();
			}
		}
	}

	/**
	 * Takes RingtoneManager type values, not the 1 to 3 kinds, and throws for anything else; every
	 * caller in this class passes one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	/**
	 * Lower-casing "Radio" gives "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with an empty list carrying the folder, the stored shuffle mode, repeat
	 * OFF and the class name as id, then asks it to expand that list from the four resource arrays
	 * and save it to the JSON file. The spinner stays up until the expanded reply, an
	 * ERROR_EXPANDING reply or onStop.
	 */
	private void loadExpandedPlaylist() {
		Intent i = new Intent("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77557_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		String folder = "Radio77557/radio_playlist_3";
		playlistBuilder.folder = folder;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		playlistBuilder.shuffleMode = shuffleMode;
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		Class<?> c = getClass();
		String name = c.getName();
		playlistBuilder.id = name;
		Playlist expandablePlaylist = playlistBuilder.build();
		// The list goes to the manager through this static setter because the intent carries only
		// resource ids and the file name.
		Radio77557_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77557_track_files);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77557_track_titles);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77557_track_descriptions);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77557_track_types);
		String filename = "Radio77557_playlist.json";
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	/**
	 * Gives the adapter the current list, creating the adapter on the first call, then scrolls
	 * back to the saved row and handles any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its listeners; later calls only swap
		// in the new list so the same adapter keeps its view state.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio77557);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A pending auto-play starts only if the service is stopped, or paused on a different
			// list. The request is cleared in either case, so it is tried only once.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(servicePlaylist);
				boolean isPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (isPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(servicePlaylist);
				boolean isPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (isPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file shared by key, unlike getPreferences(MODE_PRIVATE) in
	 * restoreListPosition and saveListPosition, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		String jPrefs = "net.mivorio.dev278432.app406510.AudioActivity";
		return getSharedPreferences(jPrefs, Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the stored name, then our list's mode, then the service's, and
	 * SEQUENTIAL as the last resort.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		// Enum valueOf throws IllegalArgumentException, so the stored string must be the exact
		// name of a ShuffleMode constant, as setShuffleMode writes it.
		if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
			savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
		}
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Unlike the shuffle mode there is no fallback to the list or service; with nothing stored the
	 * result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Defaults to row 0, the top, when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the list's playback state name and current index,
	 * under per-activity keys.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for instance when no row is fully visible, is stored as 0.
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * True when the service holds a list matching ours, whether or not audio is currently playing;
	 * every playback sync and broadcast in this class is gated on it.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playlist.matches(playingPlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Below Android M there is no runtime check for modifying system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE counts as having no telephony; when no TelephonyManager
	 * is returned the answer is true.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Checks the primary external storage state only.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise progressPending makes
	 * onCreateOptionsMenu expand it later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a later menu creation does not show
	 * the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Stores the service and syncs the controls, starts the blinker if our list is paused
		// there, then reconciles playlists and plays any pending auto-play request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncWithService();
			// A paused list gets no state broadcast on connect, so the blinker is started here to
			// show the paused state.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty list, ours is replaced by the
				// service's only if they match, keeping its position and state; a different list
				// in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service already has a playlist, so just update ours
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						// The adapter may still be null if refreshList has not run, in which case
						// only the field changes.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set the service to use our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack takes precedence over autoPlayPending, and both are cleared once
				// used. As in refreshList, this plays only while the service is idle.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Brings the title, time and play buttons in line with the service, doing nothing unless the
	 * service holds our list.
	 */
	private void syncWithService() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) { // in case the title hasn't been set by a broadcast
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String currentTimeText;
				if (pos != -1) {
					currentTimeText = TimeFormatter.format(pos);
				} else {
					currentTimeText = "0:00";
				}

				setCurrentTime(currentTimeText);

				// removeCallbacks first keeps at most one pending progress poll, however often
				// this method is called.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track and playback state when the content matches.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Every caller here has already set playlist to newPlaylist, so the isEqualTo test below
		// compares the service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different list in the service is left untouched: the method returns before
					// setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// If the service's index does not point at the item the service is actually
					// on, that item is located in the new list by identity and then by URI. For
					// example an index of 3 with the current item at position 5 of the new list
					// gives 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Look it up by URL
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's own index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state, so a paused track still
				// reads as paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * The list to save goes through the manager's static setter; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent i = new Intent("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.action.SAVE", null, this,
				Radio77557_PlaylistManager.class);
		i.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77557_playlist.json");
		Radio77557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The two analytics getters
	 * are evaluated before the event is logged with fixed strings.
	 */
	@Override
	public void onItemClick(int id) {
		if (id < 0) {
			return;
		}
		playTrack(id);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77557");
	}

	/**
	 * Each entry's item id is the playlist position, which onContextItemSelected reads back;
	 * positions outside the list get no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null
				&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally needs telephony, matching the check in
			// setRingtoneAs.
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		return getString(R.string.Radio77557_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Request code 50 is the system settings page opened by requestWriteSettingsPermission. If
	 * writing is now allowed, the flow continues with the storage permission using the pending
	 * kind and index; otherwise the pending state is dropped. Every code is passed on to super as
	 * well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 50) {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1
							&& pendingItemIndex != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, this.pendingItemIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes each control by view id. Play hands our list to the service and starts it at our
	 * current index, or 0 without a list. Prev and next move the service when it holds our list;
	 * otherwise they move only our list's cursor and redraw, without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77557");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlaylistPlaying returns true only with a non-null service, so audioService is
				// not checked again here.
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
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
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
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
				// The toggle reads the stored mode through getPlaylistMode, so any mode other than
				// SEQUENTIAL switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
				} else {
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the
				// current mode from our list and treating no list as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	 * Dispatches on the group id, with the item id as the playlist position; an id of -1 and
	 * unknown groups go to super. Every handled group returns true even when its preconditions
	 * fail and it does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm all check the write-settings permission first
				// and only then the storage permission in setRingtoneWithPermission.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(RINGTONE_TYPE, id);
						} else {
							requestWriteSettingsPermission(RINGTONE_TYPE, id);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(NOTIFICATION_TYPE, id);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_TYPE, id);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(ALARM_TYPE, id);
						} else {
							requestWriteSettingsPermission(ALARM_TYPE, id);
						}
					}
					break;
				// Builds a plain-text share of the chosen item; when buildNowPlayingText yields
				// nothing, the app name is wrapped in listening_to instead.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									String defaultAppTitle = AppUtils.getAppName(this, accentColor);
									shareText = getString(R.string.listening_to, defaultAppTitle);
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Wraps a play intent for this track in a PendingIntent to run after the download,
				// carrying the playlist id, the manager's action prefix, an optional title and a
				// nested PendingIntent that reloads the playlist file.
				case CONTEXT_MENU_DOWNLOAD_VARIOUS:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// since PendingIntents that differ only in extras would otherwise be
							// treated as the same one.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent playTrack = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
									this, AudioService.class);
							playTrack.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
							playTrack.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (playlist != null) {
								playTrack.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
							}
							playTrack.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
									Radio77557_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playTrack.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							// The reload PendingIntent lets the play step reload this playlist's
							// file first.
							Intent loadPlaylist = Radio77557_PlaylistManager.createLoadIntent(this, "Radio77557_playlist.json");
							int reqCode = RequestCodes.next();
							PendingIntent loadPlaylistIntent = PendingIntent
									.getService(this, reqCode, loadPlaylist, 0);
							playTrack.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
							PendingIntent trackIntent = PendingIntent
									.getService(this, requestCode, playTrack, 0);
							if (trackIntent != null) {
								// A bound cache service is called directly; otherwise the download
								// is requested by intent with the same autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri,
											false, true, trackIntent);
								} else {
									Intent dlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", trackIntent);
									startService(dlIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio77557");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same download as above without autoplay, through downloadDefault when bound or
				// an intent with AUTOPLAY false.
				case CONTEXT_MENU_QUEUE_DOWNLOAD_VARIOUS:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(audioItem.uri);
							} else {
								Intent dlIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(dlIntent);
							}
						}
					}
					break;
				// Cancelling works only while the cache service is bound; there is no intent
				// fallback as for download and delete.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Deleting uses the bound service when present; otherwise an intent carries the
				// URI to the cache service.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								// This may start the service if it's not already running
								Intent i = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break;
				case CONTEXT_MENU_PLAY_OFFLINE:
				// Both play entries play the same way, whether or not a cached copy exists.
				case CONTEXT_MENU_PLAY:
					playTrack(id);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77557");
					break;
				// Pause and stop act only when the chosen row is the current item of the service's
				// list, so they cannot stop another track.
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// For the current track playback is stopped and the cached progress reset to 0;
				// for any other track only the progress is reset, and only while the cache service
				// is bound.
				case CONTEXT_MENU_REBUFFER:
					if (audioService != null && playlist != null) {
						boolean resetList = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							resetList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							resetList = true;
						}
						if (resetList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Only records the item and shows the progress dialog; the fetch itself starts in
				// onPrepareDialog.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the controls and the list, restores the track info and menu state after rotation,
	 * reads the auto-play extras, then loads or builds the playlist. Services are not bound here;
	 * onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77557_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so no empty control area is left.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// The layout is expected to contain the recycler; setHasFixedSize tells it that item
		// changes do not resize the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only when still -1, so any earlier value is kept.
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// Set when the saved state still carries an item whose info was being fetched.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The auto-play index is read only on a fresh start, so recreation after rotation does not
		// play it again; opening from the notification also disables the play-first-track default.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is still loading or expanding, no new request is made; the reply
		// arrives through the receiver that onStart registers.
		if (Radio77557_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77557_track_types,
						R.array.Radio77557_track_files);
				needRefresh = playlistExpandable;
			}
			// Only an expansion in progress shows the spinner again; a plain load does not.
			if (Radio77557_PlaylistManager.isExpanding(this)) {
				// We were in mid-expand so we need to show the
				// expanding progress indicator again.
				showRefreshAction();
			}
		} else {
			// Can we expand the playlist?
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77557_track_types,
					R.array.Radio77557_track_files);
			// 24 * 60 * 60 * 1000 gives 86,400,000 ms, the same age onRestart passes; with the
			// track info dialog open or pending the age is 0.
			if (playlistExpandable) {
				needRefresh = true;
				// Reload the saved playlist if it is older than 24 hours
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once, with no manager involved; onStop saves only expandable lists.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				String folder = "Radio77557/radio_playlist_3";
				playlistBuilder.folder = folder;
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Radio77557_track_files,
						R.array.Radio77557_track_titles,
						R.array.Radio77557_track_descriptions,
						R.array.Radio77557_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				playlistBuilder.shuffleMode = shuffleMode;
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				Class<?> c = getClass();
				String name = c.getName();
				playlistBuilder.id = name;
				playlist = playlistBuilder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		super.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the color from the theme's toolbar attribute rather than a given one.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog stops any running fetch and
	 * removes the dialog so the next show rebuilds it and fetches again. The info dialog keeps its
	 * inflated view in trackInfoView for clearTrackInfoData and the scroll save.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Nothing happens when no task is running, for example if the fetch already
				// finished.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				int layout = R.layout.audio_track_info;
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(layout, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, which onSaveInstanceState
							// stores and onCreate reads back.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Pins share to the action bar when it is enabled and otherwise removes it. The refresh item
	 * is kept only for expandable lists, and a spinner asked for earlier is started now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The base class's delayed ad load is followed by loading the content ad into the same
	 * container onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Unbinding has already happened in onStop; here the running fetch is cancelled and the
	 * service reference dropped.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat options count as handled only with a list. The shuffle options set the mode but leave
	 * handled false, so super also receives those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// The scroll position is saved before re-expanding so refreshList can return to it
			// once the new list arrives.
			case R.id.refresh:
				saveListPosition();
				loadExpandedPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77557");
				handled = true;
				break;
			// Prefers the service's now-playing text unless it equals no_track, appending a remote
			// item's URI after a space; without a service track it describes our current item; an
			// empty result falls back to the app name.
			case R.id.share:
				StringBuilder sb = new StringBuilder();
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						sb.append(getString(R.string.listening_to, trackName));
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(audioItem.uri);
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sb.append(buildNowPlayingText(playlist.getCurrentItem()));
				}
				if (sb.length() == 0) {
					String defAppTitle = AppUtils.getAppName(this, accentColor);
					sb.append(getString(R.string.listening_to, defAppTitle));
				}
				String shareText = sb.toString();
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio77557.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		boolean result = handled;
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/** Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
	void clearTrackInfoData() {
				// Only runs while the dialog is meant to be showing and its view has been
				// inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingBar;
					View underlineBar;
					TextView dataView;
					// An empty or null title shows the track_has_no_title text instead.
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					// Artist, album, year, stream data and description each have a heading, an
					// underline and a text; all three are shown when the value is non-empty and
					// all are GONE otherwise.
					headingBar = trackInfoView.findViewById(R.id.artist_heading);
					underlineBar = trackInfoView.findViewById(R.id.artist_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingBar != null) {
							headingBar.setVisibility(View.VISIBLE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.VISIBLE);
						}
						if (dataView != null) {
							dataView.setText(trackInfoArtist);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingBar != null) {
							headingBar.setVisibility(View.GONE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.GONE);
						}
						if (dataView != null) {
							dataView.setVisibility(View.GONE);
						}
					}

					headingBar = trackInfoView.findViewById(R.id.album_heading);
					underlineBar = trackInfoView.findViewById(R.id.album_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingBar != null) {
							headingBar.setVisibility(View.VISIBLE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.VISIBLE);
						}
						if (dataView != null) {
							dataView.setText(trackInfoAlbum);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingBar != null) {
							headingBar.setVisibility(View.GONE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.GONE);
						}
						if (dataView != null) {
							dataView.setVisibility(View.GONE);
						}
					}

					headingBar = trackInfoView.findViewById(R.id.year_heading);
					underlineBar = trackInfoView.findViewById(R.id.year_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingBar != null) {
							headingBar.setVisibility(View.VISIBLE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.VISIBLE);
						}
						if (dataView != null) {
							dataView.setText(trackInfoYear);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingBar != null) {
							headingBar.setVisibility(View.GONE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.GONE);
						}
						if (dataView != null) {
							dataView.setVisibility(View.GONE);
						}
					}

					headingBar = trackInfoView.findViewById(R.id.shoutcast_heading);
					underlineBar = trackInfoView.findViewById(R.id.shoutcast_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingBar != null) {
							headingBar.setVisibility(View.VISIBLE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.VISIBLE);
						}
						if (dataView != null) {
							dataView.setText(trackInfoShoutcast);
							dataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingBar != null) {
							headingBar.setVisibility(View.GONE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.GONE);
						}
						if (dataView != null) {
							dataView.setVisibility(View.GONE);
						}
					}

					headingBar = trackInfoView.findViewById(R.id.description_heading);
					underlineBar = trackInfoView.findViewById(R.id.description_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingBar != null) {
							headingBar.setVisibility(View.VISIBLE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.VISIBLE);
						}
						if (dataView != null) {
							dataView.setText(trackInfoDescription);
							dataView.setVisibility(View.VISIBLE);

							// Restore the scroll view's position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posting defers the scroll until after layout, when the restored text
							// has a height to scroll through.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingBar != null) {
							headingBar.setVisibility(View.GONE);
						}
						if (underlineBar != null) {
							underlineBar.setVisibility(View.GONE);
						}
						if (dataView != null) {
							dataView.setVisibility(View.GONE);
						}
					}
				}
	}

	/**
	 * Runs each time a managed dialog is shown, including its re-show after rotation. For the
	 * progress dialog it chooses the fetch by item kind: stream info for live streams, an asset
	 * descriptor for bundled files, and a URI fetch for remote ones.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				clearTrackInfoData();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Restart the task that was killed when we rotated
				final AudioItem audioItem = trackInfoItem;
				// With no item to fetch, an error runnable is posted instead of starting a task.
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A URI recorded as bad skips the network fetch and shows the unknown-info
						// result directly.
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							Radio77557StreamInfoListener trackInfoListener = new Radio77557StreamInfoListener(this, audioItem);
							StreamInfoTask task = new StreamInfoTask(trackInfoListener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, StreamInfo.unknown());
						}
					} else {
						trackInfoItem = audioItem;
						Radio77557TrackInfoCallback trackInfoListener = new Radio77557TrackInfoCallback(this, audioItem);
						// Assets are opened relative to the list's folder, so folder
						// "Radio77557/radio_playlist_3" and uri "track.mp3" open
						// "Radio77557/radio_playlist_3/track.mp3".
						if (audioItem.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(trackInfoListener);
							trackInfoTask = task;
							try {
								// Without a list the default folder is used; an empty folder
								// leaves the uri as the whole path.
								String currentFolder = playlist != null ? playlist.folder : "Radio77557/radio_playlist_3";
								String assetPath = audioItem.uri;
								if (currentFolder != null && !"".equals(currentFolder)) {
									assetPath = currentFolder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio77557ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							// Anything that is neither a live stream nor an asset is fetched from
							// its URI.
							final RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Radio77557TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ringtone kinds set in setRingtoneWithPermission. On a grant,
	 * setRingtoneAs runs with the saved index; an empty result array, which Android gives when the
	 * request is interrupted, or a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case NOTIFICATION_TYPE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case ALARM_TYPE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every code, including codes passed on to super.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable lists are refreshed on return: an EXPANDED status expands again and a SAVED
	 * status reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77557_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the track info and menu state that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a fetch is pending, since onCreate takes the key's presence to mean one
		// is.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise no value is
		// written and onCreate restores the default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save the scroll view's position
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Tears down, in order, what onStart set up, after saving the list. Receivers are unregistered
	 * so no broadcast reaches a stopped activity, and cached views are dropped so they are looked
	 * up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so no second write is started.
		if (playlistExpandable && !Radio77557_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Covers a binding still in progress as well as a completed one.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}
		// The progress poll and the blinker are stopped, and the time is left visible in case the
		// blinker had hidden it.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// hideRefreshAction also clears progressPending.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is under way, binds
	 * the cache service, and registers the audio, ringtone and playlist receivers. The final sync
	 * does nothing until a service that holds our list is known, so onServiceConnected syncs
	 * again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Stored only; playback in this class always uses STREAM_MUSIC.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// A failed bind leaves cacheBindRequested false, so the next onStart tries again.
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		syncWithService();
	}

	/**
	 * A primary color other than -1 becomes the controls' background; the dark color goes to
	 * applyToolbarTheme, where -1 means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(darkColor);
	}

	/**
	 * Supplies the layout that the base class inflates, which must contain the views onCreate
	 * looks up.
	 */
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
	 * Updates the controls from service broadcasts, ignoring every broadcast while the service
	 * holds a list other than ours.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

				String currentTimeText = "0:00";
				// The state extra must be the exact name of a PlaybackState constant, since
				// valueOf throws for anything else.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(currentTimeText);
						break;
					// Playing re-syncs the title and time, which also restarts the one-second
					// poll.
					case Playing:
						syncWithService();
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused keeps the last time on screen and starts the blinker.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets the seek bar and time and clears the title, unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(currentTimeText);
						updatePlayButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0, shown as 0:00.
				if (seekBar != null) {
					final int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String currentTimeText = TimeFormatter.format(pos);
					setCurrentTime(currentTimeText);
				} else {
					final int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					String currentTimeText = TimeFormatter.format(pos);
					setCurrentTime(currentTimeText);
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While stopped, any other text blanks the title
				// unless no_track is already shown, so a stopped player does not keep a stale
				// title.
				String track = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								track = "";
							}
						}
					}
				}
				setTrackTitle(track);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message changes nothing.
				String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * False for a null URI and for the URI stored in lastBadHtml; with lastBadHtml null, every
	 * non-null URI is new.
	 */
	private boolean isNewHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}

	/**
	 * Applies the manager's replies: a loaded or expanded list replaces ours, a not-loaded reply
	 * starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The loaded list comes through the manager's static current playlist, not through the
			// intent. It replaces ours, takes the stored repeat mode and the shuffle mode from
			// getPlaylistMode, and is then merged with the service, shown and written back to the
			// file.
			if ("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before our list is replaced: no service, or a service holding a
				// different list, means the service is not given the new list below.
				boolean doRefreshUI = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					doRefreshUI = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded list is read from the manager's static current playlist, not from the
				// intent.
				Playlist newPlaylist = Radio77557_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();
					// The loaded list is written back after the stored modes have been applied to
					// it.
					savePlaylist();

					// doRefreshUI can only be true with a non-null service, so audioService is
					// safe to use here.
					if (doRefreshUI) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					syncWithService();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list available, the list is built again by expansion.
				loadExpandedPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except the list is not saved here, since the expand
				// request already asked the manager to save it.
				boolean doRefreshUI = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					doRefreshUI = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77557_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();

					if (doRefreshUI) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio77557.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must be the exact name of a PlaylistStatus constant; only
				// ERROR_EXPANDING acts, by hiding the spinner.
				String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
					switch (enumStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles each list item's cache record with the files on disk in the background and
	 * returns whether anything changed; onPostExecute redraws the list only then, and not after
	 * cancellation.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity whose playlist and services are read from the background thread.
		 */
		Radio77557 activity;

		/**
		 * With a service present, the loop also starts queued downloads and keeps the playing,
		 * streaming and paused states in step with the service; without one it only syncs the
		 * cached flags. The loop stops early once the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Object result;

			result = Boolean.FALSE;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// canCache gates every file check: when it is false no file counts as existing, so
				// cached items lose their flag and downloaded ones drop to NONE.
				boolean wifiAvailable = NetworkState.isStorageAvailable();
				boolean canCache, canDownload;
				canCache = wifiAvailable;
				canDownload = NetworkState.isDownloadAllowed();
				// An empty item stands in when our list is not playing, so isSameAs never matches
				// a real item.
				AudioItem playing = AudioItem.empty();
				boolean playingThisList = false;
				if (activity.audioService != null) {
					playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					if (playingThisList) {
						playing = activity.audioService.getCurrentItem();
					}
					boolean updated = false;
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(playing);
							boolean isTrackedItem = activity.audioCacheService.isTracked(uri);
							if (isTrackedItem) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// A cached item whose file is gone loses its cached flag.
								if (item.cached) {
									boolean exists = false;
									if (canCache && activity.audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									}
									if (!exists) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (canCache && activity.audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0) {
										exists = new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
									}
									if (exists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// File is no longer in our cache so set state to none.
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// The state comes from the CacheItem fetched above, taken before
								// the updates in this iteration.
								CacheItem.CacheState state = item.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// Items marked playing or streaming that are not the service's
									// current item on our list are set to STOPPED.
									if (!playingThisList || !isPlaying) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service,
							// after any reset above.
							if (playingThisList && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
					result = updated;
				} else {
					// Without a service only the cached flags are synced; untracked URIs are
					// skipped.
					boolean updated = false;
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (!(activity.audioCacheService.isTracked(uri))) {
								continue;
							}
							CacheItem item = activity.audioCacheService.getCacheItem(uri);
							// Unflagged items other than DOWNLOADED need no check and are skipped.
							if (!item.cached) {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean exists = false;
								if (canCache && activity.audioCacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
									exists = new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
								}
								if (exists) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									// File is no longer in our cache so set state to none.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							} else {
								boolean exists = false;
								if (canCache && activity.audioCacheService != null
										&& item.fileName != null && item.fileName.length() > 0) {
									exists = new File(activity.audioCacheService.getCachedPath(item.fileName)).exists();
								}
								if (!exists) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							}
						}
					}
					result = updated;
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The result is the Boolean from doInBackground, unboxed in the test below.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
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
