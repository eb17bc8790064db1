/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The list is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio77428_PlaylistManager service, which reports back through local broadcasts handled by the
 * inner receivers. The shared `playlist` field is kept in step with the service's own playlist
 * whenever the two match, so list taps, control buttons and service state changes all act on the
 * same track index. onStart binds both services and registers the receivers, and onStop undoes all
 * of it. Because binding completes asynchronously, `audioService` can still be null when callbacks
 * arrive. Track info is gathered by background tasks and shown through the managed-dialog calls
 * showDialog, onCreateDialog and onPrepareDialog.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter that it builds in refreshPlaylistView.
 */
public class Radio77428 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. It is later passed to
	 * AppUtils.getAppName when share text has no track to name.
	 */
	int accentColor = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared once
	 * refreshPlaylistView or the playback connection has acted on it, so playback is started at
	 * most once per launch.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. It is -1 when absent or
	 * when the activity is recreated from saved state, and it is reset to -1 after first use.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	/**
	 * Set when the playback bind is issued, so that onStart does not bind twice before the
	 * connection arrives. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Assigned in playbackConnection and cleared in onDestroy. It is null before the service
	 * connects, so the methods that use it check for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBindRequested holds the return value of bindService. onStop only unbinds the cache
	 * connection when that call succeeded.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Together with pendingPermissionType, this carries the chosen playlist position across the
	 * settings-screen and storage-permission round trips. A value of -1 means nothing is pending,
	 * and each outcome path resets both fields to -1.
	 */
	private int pendingPermissionTrack = -1;
	private int pendingPermissionType = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so each new message replaces the text of the
	 * same Toast.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The activity's own list. It is replaced by the service's instance when the two match on
	 * connect, and by the manager's playlist after a load or an expand.
	 */
	private Playlist playlist;
	private CacheSession cacheClient;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. When true, the list comes
	 * from the manager service, is saved in onStop and is re-checked in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
	 * restored across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item has been inflated.
	 */
	private boolean progressPending;
	/**
	 * Null whenever the menu has no refresh item. startRefreshAnimation and stopRefreshAnimation
	 * test it before touching the action view.
	 */
	private MenuItem refreshItem;

	private int swatchColor;
	private int iconColor = -0x20000001;
	private int themeColor = -0x20000001;
	private boolean serviceBound = false;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags gate both the context menu entries that onCreateContextMenu adds and the
	 * matching branches in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Codes 1–3 serve three purposes: context menu group ids, pendingPermissionType values, and
	 * storage permission request codes. Keeping them equal lets onRequestPermissionsResult map a
	 * request code straight to a sound type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Flipped on each tick of the blinker runnable to alternate the time label's visibility.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread, where
	 * dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and re-applied in
	 * onCreate.
	 */
	private String statusText;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Scroll offset of the track info description. It is read from the live view in
	 * onSaveInstanceState and reapplied by setTrackInfoDialogText.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are filled by showTrackInfo, survive recreation through the instance
	 * state, and are rendered by setTrackInfoDialogText.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched, and null otherwise. A non-null value is saved as a
	 * Parcelable and, on restore, makes onCreate load the playlist with a zero cache age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Only compared, through isNewFailedUrl, to decide whether a live stream's info is fetched. It
	 * is saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * True from showTrackInfo until the dialog is confirmed or cancelled. It controls whether
	 * onSaveInstanceState reads the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The view inflated for DIALOG_TRACK_INFO, kept so its fields can be filled and its scroll
	 * offset read later.
	 */
	View trackInfoView;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Builds share text from the title and whichever of artist, album and year are set, using
	 * commas inside parentheses. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)", which is then wrapped in the listening_to string. An item with no title
	 * falls back to its uri alone. A null item, or one with neither title nor uri, yields "".
	 */
	private String getNowPlayingText(AudioItem trackItem) {
		String nowPlaying = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// For remote items the uri follows the title, separated by a space, for example
				// "Song (A) http-uri".
				if (trackItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += trackItem.uri;
				}
			}
			else {
				// Without a title, the uri is used whether the item is remote or not.
				String trackFile = trackItem.uri;
				if (trackFile != null && trackFile.length() > 0) {
					nowPlaying = trackItem.uri;
				}
			}
		}
		// Empty input stays "" so that callers can detect it and substitute the app-name text.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the pending type and position, then either sets the sound at once when
	 * WRITE_EXTERNAL_STORAGE is already granted, or asks for the permission. The request code is
	 * the sound type, so onRequestPermissionsResult can finish the job using
	 * pendingPermissionTrack.
	 */
	private void requestTrackSound(int permissionType, int track) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int soundRequest = ContextCompat.checkSelfPermission(this, permission);
		if (soundRequest != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the explanation dialog comes first and
			// the system request is only made from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter. The field still holds
								// the type, because only the negative button or cancellation
								// clears it.
								ActivityCompat.requestPermissions(Radio77428.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, and any other button id, drops the pending request so
								// that a later grant result cannot act on a stale position.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				// Returning here keeps the direct system request below from being made alongside
				// the dialog.
				showConfirmDialog(message, listener, cancelListener);
				return;
			}
			String[] permissionsArray = { permission };
			ActivityCompat.requestPermissions(this, permissionsArray, permissionType);
		}
		else {
			// A type outside 1–3 sets nothing, but the pending fields are still cleared below.
			switch (permissionType) {
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setTrackSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setTrackSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					setTrackSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum acceptable
	 * cache age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
	 */
	private void loadPlaylist(long maxCacheAgeMs) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.action.LOAD", null, this, Radio77428_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77428_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMs);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by button id. Back or a tap
	 * outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveButtonListener)
				.setNegativeButton(android.R.string.cancel, positiveButtonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Receives the fetched stream info, or StreamInfo.unknown() when nothing could be fetched, and
	 * shows the result. The pending task and item are cleared first, so saved state no longer
	 * describes a fetch in progress.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The UI work is posted to the main-thread handler, because the progress dialog is
			// swapped for the info dialog here.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// Identity comparison against the shared unknown() instance. Any real result,
					// even one with empty fields, takes this branch.
					if (info != null && info != StreamInfo.unknown()) {
						String NEWLINE = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title present, it is placed two line breaks below the
							// item title. For example, "Station" and "Tune" give "Station", a
							// blank line, then "Tune".
							trackInfoTitle = trackItem.title + NEWLINE + NEWLINE + info.getSongTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						// A non-zero status is shown as online. The listener, peak, maximum and
						// bitrate lines follow, each on its own line.
						trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += NEWLINE + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += NEWLINE + getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += NEWLINE + getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += NEWLINE + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so setTrackInfoDialogText hides those
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =  trackItem.description;
					// Each new result is shown scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(trackItem.uri);
				}
			});
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void stopTrackInfoTimeout() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void resetTrackInfoTimeout() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be
	 * different objects. It also stores the mode under PLAYLIST_MODE, which getPlaylistMode reads
	 * first. The options menu passes a null toast, so those changes happen silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// This local variable shadows the field and refers only to the service's playlist.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Only the indicator button passes toast text. Null or empty text skips the toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode,
	 * and the saved key is REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// Keeps the service's current position when the new playlist matches the one it is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds the activity's current playlist, its index is
				// trusted as it is, and only the playback state is copied below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// If the service is playing some other playlist, the new list is not handed
					// over at all.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is not trusted when it is -1 or no longer points at the
					// item the service reports. The item is then searched for in the new list,
					// first as an item and then by uri. Example: the service reports uri X, and X
					// sits at index 2 in the new list, so 2 becomes the current index.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that was not found (-1), or one out of range, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This point is also reached when the service had no playlist, so the new list becomes
			// the service's list in that case too.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative adapter positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77428");
	}

	/**
	 * Each menu item's id is the playlist position and its group id is the action. Groups 6
	 * (info), 1 (ringtone), 2 (notification), 3 (alarm) and 4 (share) are decoded in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			// A null item still gets the sound and share entries, under a generic header but
			// without the info entry.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony, as checked by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77428_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of the activities treated as this one's parents come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is pending, the flow continues to the storage-permission step. If not, the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestTrackSound(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and indicators. Actions sent to the service go as startService
	 * intents built from the service's own action names and class.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent;
		switch (view.getId()) {
			// The activity's playlist is handed to the service first, so play starts on this list
			// at its current index, or at 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77428");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service plays this list, it moves to the previous track itself. Otherwise
			// only the local selection moves, and the list is redrawn to show it.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String toast = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
				}
				else {
					String toast = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
				// counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				break;
		}
	}

	/**
	 * The item id carries the playlist position set by onCreateContextMenu. An id of -1 marks an
	 * item this activity did not add, and it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int playlistPosition = menuItem.getItemId();
		if (playlistPosition == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent;
		// Groups 1–4 and 6 come from onCreateContextMenu. The other group numbers handled here are
		// only matched, and are not added by this activity's menu code.
		switch (menuItem.getGroupId()) {
			// Remembering the item and showing the progress dialog is enough, because
			// onPrepareDialog starts the fetch from trackInfoItem.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(playlistPosition);

					if (trackItem != null) {
						trackInfoItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			case 1:
				if (!ringtoneEnabled) {
					break;
				}
				// Below API 23, canWriteSettings is always true, so the flow goes straight to the
				// storage permission. Otherwise the system settings screen comes first, and
				// onActivityResult resumes from there.
				if (canWriteSettings()) {
					requestTrackSound(RINGTONE_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				else {
					requestSettingsWrite(RINGTONE_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				break;
			case 2:
				if (!notificationSoundEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestTrackSound(NOTIFICATION_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				else {
					requestSettingsWrite(NOTIFICATION_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				break;
			case 3:
				if (!alarmSoundEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestTrackSound(ALARM_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				else {
					requestSettingsWrite(ALARM_PERMISSION_REQUEST_CODE, playlistPosition);
				}
				break;
			case 4: {
				if (!shareEnabled) {
					break;
				}
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						String nowPlayingText = getNowPlayingText(audioItem);
						// If the item yields no text, the share falls back to the listening_to
						// string filled with the app name.
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			case 14:
			case 15:
				playTrack(playlistPosition);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio77428");
				break;
			// Queues a download without autoplay, and only for downloadable items that are not
			// live streams. A bound cache service is called directly. Without one, the cache
			// service is started with a DOWNLOAD intent.
			case 12: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(playlistPosition);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (!trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(trackItem.uri);
							}
							else {
								intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Downloads the track and arranges for it to play afterwards. The cache service
			// receives a PendingIntent that starts AudioService's PLAY action at this position,
			// and the manager is told how to reload the playlist.
			case 11: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(playlistPosition);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (!trackItem.type.isLiveStream()) {
							// Each of the two PendingIntents built here gets its own request code
							// from RequestCodes.next().
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String trackTitle = trackItem.title;
							Intent resumeActionIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
							resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlistPosition);
							resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (playlist != null) {
								resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Radio77428_PlaylistManager.getActionPrefix();
							resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (trackTitle != null && !trackTitle.isEmpty()) {
								resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
							}

							// A nested PendingIntent that reloads the saved playlist file travels
							// inside the play intent, so the list can be rebuilt when playback
							// starts from the download.
							Intent loadIntent = Radio77428_PlaylistManager.createLoadIntent(this, "Radio77428_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							resumeActionIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, resumeActionIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio77428");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Cancelling requires a bound cache service. There is no startService fallback for
			// this action.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(playlistPosition);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(playlistPosition);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
						else {
							intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Resets the item's saved progress to 0. If this position is the current item of the
			// playlist the service is playing, playback is stopped first with autoplay off. The
			// list is redrawn when anything was done.
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.matches(audioPlaylist) && playlist.isCurrentIndex(playlistPosition);
					if (playingThisPlaylist) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(playlistPosition), 0);
						}
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(playlistPosition), 0);
						}
					}
					if (playingThisPlaylist || audioCacheService != null) {
						RecyclerView.Adapter mAdapter = mRecyclerView.getAdapter();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Stop (this group) and pause (the next group) are only sent when this position is the
			// current item of the playlist the service is playing.
			case 17: {
				if (audioService != null) {
					boolean playingThisPlaylist = false;
					if (playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						playingThisPlaylist = playlist.matches(audioPlaylist) && playlist.isCurrentIndex(playlistPosition);
					}
					if (playingThisPlaylist) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 16: {
				if (audioService != null) {
					boolean playingThisPlaylist = false;
					if (playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						playingThisPlaylist = playlist.matches(audioPlaylist) && playlist.isCurrentIndex(playlistPosition);
					}
					if (playingThisPlaylist) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports true, even when a guard let nothing happen.
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then chooses
	 * between loading the list through the manager and building it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77428_activity_title);

		// Swaps the stub for the radio controls layout. If inflation returns null, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and then reused by updatePlayPauseButtons.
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

		// The layout size is not going to change.
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);

		// Only filled on the first creation of this instance.
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// onSaveInstance becomes true when the info dialog was open or a fetch was in progress,
		// and then the playlist is loaded with a zero maximum cache age.
		boolean onStart = savedInstanceState == null;
		boolean onSaveInstance = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			onSaveInstance = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			// A restored non-null item means a fetch was in progress when the state was saved.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				onSaveInstance = true;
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
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean activityRestart = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is only honoured on a fresh launch, so recreating the activity does
			// not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			activityRestart = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification does not autoplay.
		autoPlayOnStart = (onStart && activityRestart == false);

		boolean loadingPlaylist = false;
		// While the manager is already loading, no second load is started. On a fresh launch, the
		// expandable flag is still worked out from the resource arrays.
		if (Radio77428_PlaylistManager.isLoading(this)) {
			loadingPlaylist = true;
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77428_track_types, R.array.Radio77428_track_files);
				refreshNeeded = playlistExpandable;
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77428_track_types, R.array.Radio77428_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxCacheAge;
				if (showingTrackInfo || onSaveInstance) {
					maxCacheAge = 0;
				}
				else {
					// One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
					maxCacheAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxCacheAge);
			}
			else {
				// Non-expandable lists are built here straight from the files, titles,
				// descriptions and types arrays, with a fixed folder, the class name as id, the
				// saved shuffle mode and repeat OFF. The manager service is not involved.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Radio77428/radio_playlist_10";
				Playlist.PlaylistExpander loadedBuilder = playlistBuilder.addTracks(this, R.array.Radio77428_track_files, R.array.Radio77428_track_titles, R.array.Radio77428_track_descriptions, R.array.Radio77428_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}

		// Shows the refresh animation if the manager is still expanding from an earlier request.
		if (loadingPlaylist) {
			if (Radio77428_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display currentDisplay = wm.getDefaultDisplay();
		if (currentDisplay != null) {
			lastRotation = currentDisplay.getRotation();
		}

		// -1 asks applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The platform calls this only the first time each id is
	 * shown, or again after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that setTrackInfoDialogText can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Closing the dialog either way clears showingTrackInfo, so the
								// dialog is not treated as open when state is saved.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				return alertDialog;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and removes the
						// dialog, so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When share is hidden, its menu item is removed rather than just hidden.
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
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item's reference is stored so the animation can be started or stopped later.
		// An animation requested before the menu existed is started here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the content ad again into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference. The unbinding itself happens in
	 * onStop.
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
	 * Items that are not handled here, including the two shuffle items, fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text unless it equals the no_track
				// string. The uri of a remote item is appended after a space. Without a service
				// track, the local list's current item is used, and the app name is the last
				// fallback.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(trackItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The shuffle items change the mode silently and leave `handled` false.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The list position is saved before the list is rebuilt.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77428");
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible list position so restoreScrollPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/** Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for DIALOG_TRACK_INFO. */
	void setTrackInfoDialogText() {
				// Runs only while the dialog is meant to be visible and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title is shown as the track_has_no_title string.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// The artist, album, year, status and description sections follow one rule:
					// the heading, divider and text are shown only when the field is non-empty,
					// and are otherwise set to GONE.
					View artistHeadingDivider = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingDivider != null) {
							artistHeadingDivider.setVisibility(View.VISIBLE);
						}
						if (artistLineDivider != null) {
							artistLineDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingDivider != null) {
							artistHeadingDivider.setVisibility(View.GONE);
						}
						if (artistLineDivider != null) {
							artistLineDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeadingDivider = trackInfoView.findViewById(R.id.album_heading);
					View albumLineDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingDivider != null) {
							albumHeadingDivider.setVisibility(View.VISIBLE);
						}
						if (albumLineDivider != null) {
							albumLineDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingDivider != null) {
							albumHeadingDivider.setVisibility(View.GONE);
						}
						if (albumLineDivider != null) {
							albumLineDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeadingDivider = trackInfoView.findViewById(R.id.year_heading);
					View yearLineDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingDivider != null) {
							yearHeadingDivider.setVisibility(View.VISIBLE);
						}
						if (yearLineDivider != null) {
							yearLineDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingDivider != null) {
							yearHeadingDivider.setVisibility(View.GONE);
						}
						if (yearLineDivider != null) {
							yearLineDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingDivider != null) {
							shoutcastHeadingDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineDivider != null) {
							shoutcastLineDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingDivider != null) {
							shoutcastHeadingDivider.setVisibility(View.GONE);
						}
						if (shoutcastLineDivider != null) {
							shoutcastLineDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingDivider = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingDivider != null) {
							descriptionHeadingDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionLineDivider != null) {
							descriptionLineDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved offset is restored only when a description exists, because
							// the scroll position matters only for that section.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so that the scroll happens after the new text is laid
								// out. Before layout, the ScrollView has no content height to
								// scroll into.
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingDivider != null) {
							descriptionHeadingDivider.setVisibility(View.GONE);
						}
						if (descriptionLineDivider != null) {
							descriptionLineDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
	}

	/**
	 * Runs every time a managed dialog is shown. For the progress dialog it starts the fetch that
	 * ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				setTrackInfoDialogText();
				break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				// Fetch the item associated with the selected track and start a
				// separate thread to retrieve the additional info.
				final AudioItem trackItem = trackInfoItem;
				if (trackItem != null) {
					// Live streams are asked for stream info unless their uri equals
					// lastFailedUrl. In that case the dialog goes straight to showTrackInfo with
					// the unknown result.
					if (trackItem.type.isLiveStream()) {
						if (isNewFailedUrl(trackItem.uri)) {
							trackInfoItem = trackItem;
							StreamInfoTask.ResultListener callback = new Radio77428StreamInfoListener(this, trackItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(trackItem.uri);
						}
						else {
							showTrackInfo(trackItem, StreamInfo.unknown());
						}
					}
					else {
						// Non-live items use a track-info callback, read from the bundled asset
						// for asset items and from the uri otherwise.
						trackInfoItem = trackItem;
						TrackInfoCallback callback = new Radio77428TrackInfoDialogCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								// Asset paths are relative to the playlist folder. For example,
								// uri "a.mp3" with folder "Radio77428/radio_playlist_10" opens
								// "Radio77428/radio_playlist_10/a.mp3".
								String trackUri = trackItem.uri;
								String folder = (playlist != null) ? playlist.folder : "Radio77428/radio_playlist_10";
								if (folder != null && !"".equals(folder)) {
									trackUri = folder + "/" + trackUri;
								}
								AssetFileDescriptor trackAsset = getAssets().openFd(trackUri);
								assetInfoTask.execute(trackAsset);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fetch is abandoned and the
								// dialog still shows the title and description, posted to the main
								// thread.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(trackItem, StreamInfo.unknown());
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(trackItem.uri);
						}
					}
				}
				else {
					// With no item, the progress dialog is removed through a post, so it is
					// dismissed after the current showDialog call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage-permission step. On a grant, the sound is set for
	 * pendingPermissionTrack. A denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable lists are reconsidered. If the manager reports EXPANDED, the list is
	 * expanded again. If it reports SAVED, the saved file is reloaded with a one-day maximum age.
	 * Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77428_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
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
	 * Marks that a configuration-change handover is under way. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the fetch-in-progress item and the refresh and expandable flags
	 * that onCreate restores under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read and saved while the dialog is showing. Otherwise onCreate
		// restores the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is skipped if already
	 * done, and onStop reverses each one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;
		// The START intent binds the service with BIND_AUTO_CREATE. `audioService` arrives later
		// in playbackConnection.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The flag takes bindService's result, so a failed bind is tried again on the next start.
		if (cacheBindRequested == false) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77428.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null only when unregistered, so registration happens once per
		// start/stop cycle.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Returns early until the service has connected. playbackConnection calls it again once
		// connected.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is handed to the manager for saving, unless a save is already
		// running.
		if (playlistExpandable && Radio77428_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds if a bind was only requested but not yet connected as well, since bindService
		// was already called.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}
		// Stops the blinking and leaves the time label visible, so it is not left hidden after the
		// next start.
		if (blinker != null) {
			blinker.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped so they are looked up again. setTrackTitle and
		// updateNowPlayingUi re-read them.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch is available and leaves the controls' background unchanged. The color
	 * goes to applyThemeColors, where -1 means using the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int color) {
		if (toolbarSwatch != -1) {
			swatchColor = toolbarSwatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action) == true) {
			}
		}
	}

	/**
	 * Applies playlists produced by the manager service. The saved repeat and shuffle modes are
	 * reapplied each time, because the manager's playlist is a new object.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
				// Decided before `playlist` is replaced: the service should take the new list when
				// it has none or when it holds a list matching the old one.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						isCurrentPlaylist = audioServicePlaylist.matches(playlist);
					}
					else {
						isCurrentPlaylist = true;
					}
				}
				// The modes are read from preferences rather than from the loaded list, so user
				// choices survive a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio77428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// Carries the service's current track over to the new list before the view and
					// the service see it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// isCurrentPlaylist is only true when `audioService` was non-null above.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updateNowPlayingUi();
					// Restores the blinking time label when the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
				// If nothing usable was loaded (for example, no saved file or one older than the
				// requested age), the list is rebuilt by expanding it.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
				// Same handling as the load case, except there is no save here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// animation is stopped.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						isCurrentPlaylist = audioServicePlaylist.matches(playlist);
					}
					else {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio77428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.broadcast.ERROR".equals(action) == true) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws for
				// any other string. Only ERROR_EXPANDING has an effect, which is to end the
				// refresh animation.
				String errorCode = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (errorCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls. Everything is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action) == true) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, because valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar and time to zero, shows play, stops the blinking
					// and blanks the title, unless the title is already the no_track string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (statusText.equals(getString(R.string.no_track)) == false) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused leaves the position shown and blinks the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Preparing shows the service's now-playing text and resets position, so the
					// old track's time is not shown while buffering.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Rows are redrawn after any state change, so row state indicators follow
				// playback.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action) == true) {
				// The position drives the seek bar when it exists, and always drives the formatted
				// time text.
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
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
				// Empty text becomes the no_track string. When the service is stopped, any other
				// text is replaced by "", unless the title already reads no_track, which matches
				// the Stopped handling.
				String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) == true) {
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action) == true) {
				// Service errors are shown in place of the track title.
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs in the background to reconcile each tracked cache entry with the files on disk and with
	 * the service's playback state. It returns TRUE when the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Radio77428 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Stays false when there is no playlist or no cache service, so nothing is redrawn.
			Boolean playlistChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String cachedFilePath;
				CacheItem cacheItem;
				boolean cacheFlag;
				boolean trackTracked = false;
				// Queued downloads are only started when NetworkState reports a connection.
				boolean downloadNetworkAny = NetworkState.isConnected();
				AudioItem currentTrackItem;
				boolean isCurrentTrack = false;
				if (activity.audioService != null) {
					isCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in, so no track
					// counts as active.
					currentTrackItem = (isCurrentTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int ix = 0; ix < trackCount && isCancelled() == false; ++ix) {
						AudioItem trackItem = activity.playlist.getItem(ix);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean activeTrack = trackItem.isSameAs(currentTrackItem);
							// Untracked uris skip the cache checks. Only the active-track update
							// below can still apply to them.
							trackTracked = activity.audioCacheService.isTracked(trackUri);
							if (trackTracked == true) {
								cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									// A cached file counts as present only when the entry has a
									// non-empty file name and the file exists.
									cacheFlag = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
									if (cacheFlag) {
										cachedFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
										cacheFlag = new File(cachedFilePath).exists();
									}
									// An entry flagged as cached whose file is missing loses the
									// flag.
									if (cacheFlag == false) {
										activity.audioCacheService.setItemFlag(trackUri, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// DOWNLOADED entries are flagged when their file exists, and
									// are reset to NONE when it does not.
									cacheFlag = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
									if (cacheFlag) {
										cachedFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
										cacheFlag = new File(cachedFilePath).exists();
									}
									if (cacheFlag == true) {
										activity.audioCacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState cachedState = cacheItem.state;
								// QUEUED entries are started only for downloadable items that are
								// not live streams.
								if (downloadNetworkAny == true && cachedState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
										activity.audioCacheService.downloadDefault(trackUri);
									}
								}
								else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on any track other than
									// the service's active one becomes STOPPED.
									if (isCurrentTrack == false || activeTrack == false) {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The active track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. If the service is
							// stopped, the state is left unchanged.
							if (isCurrentTrack == true && activeTrack == true) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service, only the file checks run, and the playback
					// states are left unchanged.
					int trackCount = activity.playlist.size();
					for (int ix = 0; ix < trackCount && isCancelled() == false; ++ix) {
						AudioItem trackItem = activity.playlist.getItem(ix);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							trackTracked = activity.audioCacheService.isTracked(trackUri);
							if (trackTracked == true) {
								cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									boolean isAvailable = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
									if (isAvailable) {
										cachedFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
										isAvailable = new File(cachedFilePath).exists();
									}
									if (isAvailable == false) {
										activity.audioCacheService.setItemFlag(trackUri, false);
									}
									else {
										// A cached entry whose file exists needs no change.
										// `continue` skips the changed flag.
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
									if (isAvailable) {
										cachedFilePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
										isAvailable = new File(cachedFilePath).exists();
									}
									if (isAvailable == true) {
										activity.audioCacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								else {
									// Entries neither flagged as cached nor DOWNLOADED need no
									// file check here.
									continue;
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return playlistChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// A cancelled task never touches the adapter.
			if (isCancelled() == false && needsUpdate) {
				if (activity.mRecyclerView != null) {
					RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes go to this named preferences file. The list position uses
	 * getPreferences, which is private to the activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True for a non-null uri that differs from lastFailedUrl. Null gives false. Example: with
	 * lastFailedUrl "a", "b" returns true and "a" returns false.
	 */
	private boolean isNewFailedUrl(String url) {
		if (url != null && url.equals(lastFailedUrl) == false) {
			return true;
		}
		return false;
	}

	/**
	 * Records the pending request, then offers to open the system write-settings screen for this
	 * package. The result returns to onActivityResult with SETTINGS_PERMISSION_REQUEST_CODE.
	 */
	private void requestSettingsWrite(int permissionType, int track) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Null or empty messages are ignored.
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

	/**
	 * The time label is looked up once and cached. onStop keeps this reference, unlike the title
	 * and seek bar references.
	 */
	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * With -1, the icon color becomes the text color of the toolbar theme. Otherwise the given
	 * color is used. The icon color then tints the play, pause and stop images and colors the
	 * title and time text.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			iconColor = color;
		}
		themeColor = iconColor;
		// themeColor becomes the toolbar theme's accent color, with iconColor as fallback. It is
		// not used for tinting here.
		int aboutTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (aboutTheme != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, aboutTheme), iconColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN replaces the image's color while keeping its shape.
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(iconColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage mounted, position valid, item not a live stream, and
	 * telephony present for ringtones. Then it hands the item, folder and type to
	 * SetRingtoneService. Each failure shows a toast instead.
	 */
	private void setTrackSound(int position, int trackType) {
		if (isStorageMounted() == false) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(trackType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(position)) {
				trackItem = playlist.getItem(position);
			}
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(trackType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else {
					if (hasTelephony() == false && trackType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", trackItem);
						String audioFolder = playlist.folder;
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", trackType);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		// The item is taken from the adapter, so a position the adapter cannot resolve starts
		// nothing, even though the playlist index was already set.
		AudioItem trackItem = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(position) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the reference makes updateNowPlayingUi reload the title, because it
				// only sets the title when this reference is null.
				trackTitleView = null;
				// When not yet bound, the same play intent is also used to bind, and the
				// connection callback later refreshes the UI.
				if (serviceBound == false) {
					bindRequested = true;
					bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}

	private String getSoundTypeName(int trackType) {
		int resId = -1;
		switch (trackType) {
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
				// Only the three RingtoneManager types are accepted. Callers here pass only those.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(trackType));
		}
		return getString(resId);
	}
	/**
	 * Yields "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager an empty playlist carrying the folder, id and modes. The EXPAND intent
	 * then names the resource arrays to fill it from and asks for a save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77428_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Radio77428/radio_playlist_10";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio77428_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77428_track_files);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77428_track_titles);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77428_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77428_track_types);
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77428_playlist.json");
		expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Runs now, or is deferred until the menu exists.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (mRecyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only swap its playlist.
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77428));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Autoplay waits for both a list and a service. If either is missing, the flags are kept
		// for the connection callback.
		if (playlist == null || audioService == null) {
			return;
		}
		// An explicit track wins over start-of-list autoplay. Either one only plays when the
		// service is stopped, or paused on a different list.
		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart) {
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false)) {
				playTrack(0);
			}
		}
		else {
			// Neither flag set: nothing more to do.
			return;
		}
		// Reached after either autoplay branch, so start-of-list autoplay happens at most once.
		autoPlayOnStart = false;
	}

	/**
	 * Falls back in order: the saved PLAYLIST_MODE, the activity's list, the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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

	/**
	 * Only preferences are consulted, and OFF is the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the position saved by saveListState, or to the top when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible. It also stores the
	 * playlist's playback state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * True only when both exist and the service's playlist matches this activity's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The write-settings check only exists from API 23, so earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Without a refresh menu item, the request is recorded in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the title, time and play/pause buttons from the service, but only while it plays
	 * this list.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null || isPlayingThisPlaylist() == false) {
			return;
		}
		if (audioService.hasTrack()) {
			// The title is only set when no title view reference is cached. playTrack and onStop
			// clear the reference so the title is reloaded.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// A position of -1 is shown as "0:00".
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && timeView != null) {
				// Removing the runnable before posting it keeps repeated calls from scheduling
				// several updaters at once.
				timeView.removeCallbacks(progressUpdater);
				timeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this activity's list. Play is shown in every other
		// case.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so that must be set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio77428.PlaylistManager.action.SAVE", null, this, Radio77428_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77428_playlist.json");
		Radio77428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Updates the position once a second. It reschedules itself on the seek bar or the time label
	 * while the service plays, and stops as soon as it is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, the UI is updated and the service's playlist is reconciled with this activity's
	 * list. Then any pending autoplay is performed, which covers lists that were ready before the
	 * service connected.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is read from the binder's serviceRef.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A service with no tracks takes this activity's list with autoplay off.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio77428.this.playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else {
					// A matching service list replaces the activity's own list, so both share the
					// same current index and playback state.
					if (Radio77428.this.playlist.matches(playlist)) {
						Radio77428.this.playlist = playlist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// Same rule as in refreshPlaylistView: play only if the service is stopped, or
				// paused on a different list. Both flags are then cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !Radio77428.this.playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !Radio77428.this.playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared. The `audioService` reference is kept.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to its shared data file and then loads this
	 * activity's cache file if it exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77428_cache.dat");
		}

		// Clears the bound flag. `audioCacheService` is kept until onStop.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each run flips the time label between visible and invisible. The code that stops the blinker
	 * sets the label back to VISIBLE itself.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
}
