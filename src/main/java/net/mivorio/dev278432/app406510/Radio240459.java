/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView and drives playback through a
 * bound AudioService, caching through a bound AudioCacheService, and playlist loading, expanding
 * and saving through the Radio240459_PlaylistManager service. onCreate either builds the playlist
 * at once from resource arrays or, when it is expandable, asks the manager to load it; the manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist handed to
 * the player. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so these two must stay paired. User actions become intents started
 * on AudioService, AudioCacheService or SetRingtoneService. Setting a sound chains a
 * write-settings prompt and a storage-permission prompt, carried across callbacks by
 * pendingRingtoneType and pendingTrackIndex.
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

public class Radio240459 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it, and the share
	 * fallback text uses it for the app name.
	 */
	int appNameResId = -1;

	/**
	 * cacheBound is set on connect and cleared on disconnect; cacheBindRequested keeps what
	 * bindService returned and decides whether onStop must unbind cacheConnection, so a failed
	 * bind is retried on the next onStart.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Null until cacheConnection connects and again after onStop; callers then fall back to
	 * starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	/**
	 * The view of the track info dialog (dialog 2), inflated in onCreateDialog;
	 * startUpdatingTrackInfo fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the info dialog shows; they are saved in
	 * onSaveInstanceState and restored in onCreate so the dialog can be refilled after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (dialog 3) is up; non-null means
	 * a fetch is under way. It is saved as "GettingTrackInfo", and onCreate uses its presence to
	 * load the playlist with a maximum age of zero.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned no information; differsFromLastBad uses it
	 * to skip a second network lookup and show the unknown result straight away. It is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * Result of Playlist.isExpandable on the track resource arrays; when true the playlist goes
	 * through the manager service (load, expand, save) instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set for a fresh launch that did not come from a notification; whichever of
	 * refreshPlaylistView or onServiceConnected first has both a playlist and the service plays
	 * track 0 if allowed and clears it.
	 */
	private boolean startPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item of the options menu, or null when the menu has not been built or the item
	 * was removed; startRefreshAnimation expands its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
	 * starts it once the item is there.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
	 * onCreate and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be shown; its OK button and cancel listener clear
	 * it, and it is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A sound request kept across permission prompts: type 1 ringtone, 2 notification, 3 alarm,
	 * with the track position; -1 in both means no request. The type also serves as the runtime
	 * permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text put into the track title; it is saved and restored, and compared with the no_track
	 * text to decide whether the title should be blanked.
	 */
	private String statusText;
	private CacheSession streamInfo;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast instead
	 * of building another.
	 */
	private Toast toast = null;
	/**
	 * Both tints start from the same fixed default and are replaced by applyToolbarTheme.
	 */
	private int tintColor = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; every use checks it for
	 * null because binding is asynchronous.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is released too.
	 */
	private boolean serviceBinding = false;
	/**
	 * Context menu entry that sets a track as ringtone
	 */
	private boolean ringtoneMenuEnabled = false;

	/**
	 * Context menu entry that sets a track as notification sound
	 */
	private boolean notificationMenuEnabled = false;

	/**
	 * Context menu entry that sets a track as alarm sound
	 */
	private boolean alarmMenuEnabled = false;

	/**
	 * Context menu entry that shares a track
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Shows the share action in the action bar
	 */
	private boolean shareInActionBar = true;

	/**
	 * Local broadcasts stay inside the app process; all three receivers are registered with this
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean titleBlinkVisible = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created while the activity is constructed on the main thread, so posted work runs there;
	 * fetch results use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index passed in the launch intent as "AutoPlayTrack", -1 for none; it takes precedence
	 * over startPlayPending and is consumed by the first of refreshPlaylistView or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Blinks the elapsed time while paused
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each run flips the time view: the flag starts false, so the first run hides it
				// and the next shows it again; stopBlinking forces it visible.
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Only the shared static checker is asked, with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio240459_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: the stored PLAYLIST_MODE, then the current playlist, then the service, then
	 * SEQUENTIAL. A stored name that matches no enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// Unlike the shuffle mode there is no fallback to the playlist or service; with nothing
		// stored the result is OFF.
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	private void restoreListScroll() {
		// getPreferences is a file private to this activity, separate from the audio preferences;
		// saveListState writes the "listIndex" key read here.
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
			// for example with an empty list, so the saved index falls back to 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on this thread, so the values are on disk before
					// onPause returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistActive() {
		// Many UI updates and receivers are gated on this, so broadcasts about a playlist from
		// another screen leave this one untouched.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. The result code is not used;
		// the permission is re-checked directly, and when granted the saved request continues into
		// the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue where we left off
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the request types that handleStoragePermission passes to
		// requestPermissions, mapped here to the RingtoneManager type to set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The saved request is cleared for every request code, including ones passed on to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M the WRITE_SETTINGS permission is granted at install, so only M and
		// later need the runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device
		// without telephony, returns false and hides the ringtone entry.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		Dialog dlg = builder.create();
		dlg.show();
	}

	/* PLAYLIST AND TRACK MENUS - BEGIN */

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row no longer in the adapter, are ignored
		// before any playback or analytics.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio240459");
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		// Each entry's item id carries the track position and its group id the action;
		// onContextItemSelected reads both back.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The info entry is added only when the item exists; a missing item gets the generic
			// header and no info entry.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, since a device without a phone cannot ring.
		if (ringtoneMenuEnabled && isPhoneAvailable()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no track position, so the menu item cannot belong to these
		// groups and goes to super.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Group ids: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 info, 11 download then
		// play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset
		// progress, 19 delete cached file.
		switch (menuItem.getGroupId()) {
			case 1:
				// Each sound entry first needs WRITE_SETTINGS, then storage permission inside
				// handleStoragePermission; the group id is passed on as the request type.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						// Write permission has been granted so proceed
						handleStoragePermission(1, itemId);
					}
					else {
						// Save the request, then ask for the write settings permission
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						// Write permission has been granted so proceed
						handleStoragePermission(2, itemId);
					}
					else {
						// Save the request, then ask for the write settings permission
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						// Write permission has been granted so proceed
						handleStoragePermission(3, itemId);
					}
					else {
						// Save the request, then ask for the write settings permission
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					int messageId = 0;

					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// An empty text from buildListeningText, such as an item with no title
							// and no URI, falls back to the listening_to text with the app name.
							String message = buildListeningText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							messageId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						messageId = R.string.error_no_playlist;
					}

					// When sendIntent is null one of the branches above has set messageId, so the
					// toast has an error text.
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					else {
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);

					if (item != null) {
						// Showing dialog 3 makes onPrepareDialog start the fetch for
						// pendingInfoItem; the result later replaces it with dialog 2.
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					// Only downloadable, non-live tracks qualify. A play intent for AudioService
					// is built with the track index, playlist id and title, wrapped in a
					// PendingIntent and handed to the cache service as the autoplay intent of the
					// download.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// RequestCodes.next gives each PendingIntent its own request code, so
						// neither is matched to an earlier PendingIntent with the same intent.
						final int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playback = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
						playback.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
						playback.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
						if (currentPlaylist != null) {
							playback.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playback.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio240459_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playback.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
						}

						Intent altPlaylistIntent = Radio240459_PlaylistManager.createLoadIntent(this, "Radio240459_playlist.json");
						PendingIntent altPlaylist = PendingIntent.getService(this, RequestCodes.next(), altPlaylistIntent, 0);
						playback.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", altPlaylist);
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playback, 0);

						if (autoplayIntent != null) {
							// With the cache service bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent carrying the URI, the
							// autoplay flag and the PendingIntent.
							if (cacheService != null) {
								cacheService.downloadFile(track.uri, false, true, autoplayIntent);
							}
							else {
								Intent cacheAccess = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheAccess.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", track.uri);
								cacheAccess.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
								cacheAccess.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheAccess);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio240459");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						Intent intent;
						// Same fallback as above: a direct call when bound, else a DOWNLOAD intent
						// with autoplay off.
						if (cacheService == null) {
							intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						}
						else {
							cacheService.downloadDefault(item.uri);
							intent = null;
						}

						if (intent != null) {
							startService(intent);
						}
					}
				}

				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);

					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Both groups start the track the same way as a row click.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio240459");
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause acts only when the service is playing this playlist and the chosen row
					// is its current track; other rows are ignored.
					boolean isActive = playlist.matches(audioService.getPlaylist());
					if (isActive && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isActive = playlist.matches(audioService.getPlaylist());
					if (isActive && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					// For the current track of the active playlist playback is stopped first, then
					// its saved progress set to 0; for any other track only the progress is reset,
					// which needs the cache service. Rows are redrawn only when something changed.
					boolean updated = false;
					boolean isActive = playlist.matches(audioService.getPlaylist());
					if (isActive && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter<?> adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);

					if (item != null) {
						// Same fallback pattern as downloads: a DELETE intent when the cache
						// service is not bound, a direct call when it is.
						Intent intent = null;
						if (cacheService == null) {
							intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item.uri);
						}
						else {
							cacheService.deleteCachedFile(item.uri);
						}

						if (intent != null) {
							startService(intent);
						}
					}
				}

				break;

			default:
				// Unknown groups go to super; every listed group returns true even when its checks
				// let nothing happen.
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Saves the request, then checks storage permission: without it either a rationale dialog or a
	 * direct request follows, with the request type as request code so onRequestPermissionsResult
	 * can map it back. With permission the sound is set at once and the saved request cleared.
	 */
	private void handleStoragePermission(int requestType, int menuItemPosition) {
		// Save values
		pendingRingtoneType = requestType;
		pendingTrackIndex = menuItemPosition;

		// Check if write permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show the rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio240459.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								// The request code here is the saved pendingRingtoneType, which
								// equals requestType unless another request replaced it while the
								// dialog was open.
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Forget the pending request, since the user cancelled it
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// Only types 1 to 3 set a sound; any other value just clears the saved request.
			switch (requestType) {
				case 1:
					setRingtoneForTrack(menuItemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForTrack(menuItemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForTrack(menuItemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Saves the request and explains why the system write-settings screen is needed; OK opens that
	 * screen with request code 50, and onActivityResult resumes from the saved values.
	 */
	private void requestWriteSettingsPermission(int requestType, int menuItemPosition) {
		// Save values
		pendingRingtoneType = requestType;
		pendingTrackIndex = menuItemPosition;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt the user once explanation has been shown
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Forget the pending request, since the user cancelled it
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Builds a playlist with no tracks added, carrying the stored shuffle mode, and puts it in the
	 * manager's static slot; the manager is then started with the track resource arrays and told
	 * to save to the JSON file after expanding. Its PLAYLIST_EXPANDED or ERROR broadcast ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio240459_PlaylistManager.class);
		Playlist.PlaylistExpander basicTracksPlaylistExpander = new Playlist.PlaylistExpander(this);
		basicTracksPlaylistExpander.folder = "Radio240459/radio_playlist_82";
		basicTracksPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		basicTracksPlaylistExpander.shuffleMode = shuffleMode;
		basicTracksPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class name, as for the playlist built directly in onCreate.
		basicTracksPlaylistExpander.id = this.getClass().getName();
		Playlist basicTracksPlaylist = basicTracksPlaylistExpander.build();
		Radio240459_PlaylistManager.setCurrentPlaylist(basicTracksPlaylist);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240459_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240459_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240459_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240459_track_types);
		// adding basic playlist filename to save to
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240459_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		// The adapter is created once; later calls only hand it the new playlist, which keeps the
		// RecyclerView's adapter and listeners.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240459));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row saved by saveListState.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentlyLoaded = playlist.matches(audioService.getPlaylist());
				// Autoplay happens only when the service is stopped, or paused on some other
				// playlist; if it is paused on this playlist the pause is left alone. For example,
				// stopped with autoPlayTrack 2 plays track 2.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyLoaded)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not playback started, so the launch request is acted on at
				// most once.
				autoPlayTrack = -1;
				startPlayPending = false;
			}
			else if (startPlayPending) {
				boolean isCurrentlyLoaded = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyLoaded)) {
					playTrack(0);
				}
				startPlayPending = false;
			}
		}
	}

	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void showAdvertisement() {
		pendingInfoItem = null;
		infoTask = null;
	}

	/** New trackInfo fields are shown from the top, as showTrackInfo sets them. */
	void drawTrackInfoOverlay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called from fetch callbacks; the pending state is cleared at once, and dialog work is posted
	 * to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingInfoItem = null;
		infoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the cached progress dialog, so the next showDialog(3)
					// builds it again and runs onPrepareDialog.
					removeDialog(3);

					// StreamInfo.unknown() is compared by identity, as the marker for no
					// information.
					if (info != null && info != StreamInfo.unknown()) {
						String statusText;
						String shoutcastStatus;
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example item "Jazz Radio" with song "Blue" gives "Jazz Radio",
							// two line separators, then "Blue"; with an empty song title only the
							// item title is used.
							statusText = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							statusText = item.title;
						}

						// Five lines: online when status is non-zero, else offline, then current
						// and unique listeners, peak, maximum and bitrate, each from a string
						// resource.
						shoutcastStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoTitle = statusText;
						trackInfoShoutcast = shoutcastStatus;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// This path has no artist, album or year, so those sections of the dialog are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that gave no information is remembered, so the next info
					// request for the same URI skips the lookup.
					if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && differsFromLastBad(item.uri)) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/* PLAYLIST AND TRACK MENUS - END */

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order: inflate the controls and wire the buttons, set up the list, restore saved state,
		// read the launch intent, then build or load the playlist.
		super.onCreate(savedInstanceState);
		Intent intent;
		boolean showInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio240459_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id of its own root instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Saved state means recreation, such as a rotation; the info dialog texts, title, refresh
		// flags and expandability come back from the bundle.
		if (savedInstanceState != null) {
			boolean value = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = value;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, which makes the playlist load
			// below use a maximum age of zero.
			showInfo = (pendingInfoItem != null);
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
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent(); // From notifications
		boolean launchedFromNotification = false;

		if (intent != null) {
			if (savedInstanceState == null) {
				// The autoplay index is read only on a fresh start, so recreation does not play
				// the track again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start of track 0 applies only to a fresh launch not opened from a notification.
		startPlayPending = (savedInstanceState == null) && !launchedFromNotification;

		// When the manager is already loading, no second load is started; otherwise expandability
		// is worked out again from the resource arrays.
		if (!Radio240459_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio240459_track_types, R.array.Radio240459_track_files);
			if (playlistExpandable) {
				// Try to load the playlist
				refreshNeeded = true;
				// The maximum age is 0 while the info dialog is shown or being fetched, else one
				// day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || showInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// A playlist that cannot expand is built here from the four resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander basicTracksPlaylistExpander = new Playlist.PlaylistExpander(this);
				basicTracksPlaylistExpander.folder = "Radio240459/radio_playlist_82";
				basicTracksPlaylistExpander = basicTracksPlaylistExpander.addTracks(this, R.array.Radio240459_track_files, R.array.Radio240459_track_titles, R.array.Radio240459_track_descriptions, R.array.Radio240459_track_types);
				basicTracksPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				basicTracksPlaylistExpander.shuffleMode = getPlaylistMode();
				basicTracksPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
				basicTracksPlaylistExpander.id = this.getClass().getName();
				this.playlist = basicTracksPlaylistExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start during a load the flags are set from the arrays; after recreation
			// they were restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio240459_track_types, R.array.Radio240459_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio240459_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start, so a preference change made elsewhere
		// applies on return.
		streamType = PodcastPreferences.getPlayerType(this);

		// Audio service binding
		if (!serviceBound && !serviceBinding) {
			// Marked before binding so a second onStart or playTrack does not bind again while the
			// connection is pending.
			serviceBinding = true;
			Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBindRequested) {
			// bindService returns false when the service cannot be bound; then nothing needs
			// unbinding and the next onStart tries again.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio240459.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while null, and onStop unregisters and
		// nulls it, so each start and stop pair registers it once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls in case the service was still bound from an earlier start.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: status EXPANDED starts a fresh expansion and returns,
		// status SAVED reloads the file with the same one-day maximum age as onCreate.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio240459_PlaylistManager.readStatus(this);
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

	@Override
	protected Dialog onCreateDialog(int item) {
		Dialog dialog;

		// Dialogs are built once and cached by the activity until removeDialog; onPrepareDialog
		// runs on every showDialog, so content is filled there.
		switch (item) {

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a later saved state from refilling a closed
						// dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the wait stops the fetch and forgets the item, so nothing is
						// resumed after recreation.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(item);
		}

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListScroll can find it later.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing over an instance for recreation; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	private boolean differsFromLastBad(String uri) {
		// A null URI gives false, so a live stream without a URI takes the unknown path with no
		// lookup.
		return (uri != null && !uri.equals(lastBadUrl));
	}

	/**
	 * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". The URI is
	 * appended when it is shareable. Without a title the URI alone is used. A non-empty result is
	 * wrapped in the listening_to text; with nothing to describe it is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String songTitle = "";

		String trackName = (item != null ? item.title : null);

		if (item != null && trackName != null && trackName.length() > 0) {
			String albumName = item.album;
			String artistName = item.artist;
			String yearName = item.year;
			boolean haveAlbumName = albumName != null && albumName.length() > 0;
			boolean haveArtistName = artistName != null && artistName.length() > 0;
			boolean haveYearName = yearName != null && yearName.length() > 0;

			// Worked cases: artist "B" alone gives "Song (B)"; album "A" and artist "B" give "Song
			// (A, B)"; year "1999" alone gives "Song (1999)".
			if (haveAlbumName || haveArtistName || haveYearName) {
				trackName += " (";
				if (haveAlbumName) {
					trackName += albumName;
					if (haveArtistName) {
						trackName += ", " + artistName;
					}
					if (haveYearName) {
						trackName += ", " + yearName;
					}
				}
				else if (haveArtistName) {
					trackName += artistName;
					if (haveYearName) {
						trackName += ", " + yearName;
					}
				}
				else if (haveYearName) {
					trackName += yearName;
				}
				trackName += ")";
			}
			// Only remote items get their URI appended, for example "Song (A) " followed by the
			// URI; local items give the name alone.
			if (item.isRemote()) {
				songTitle = trackName.length() > 0 ? trackName + " " + item.uri : trackName;
			}
			else {
				songTitle = trackName;
			}

		}
		else {
			// Without a title the URI is the only text; an item with neither gives an empty
			// result.
			trackName = (item != null ? item.uri : null);

			if (trackName != null && trackName.length() > 0) {
				songTitle = item.uri;
			}
		}

		return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch under way is saved, so its absence after recreation means no fetch to
		// resume.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// earlier value stays in the field.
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
		// The pending animation flag is saved so the spinner restarts once the menu is rebuilt.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Fills the track info dialog's view (dialog 2, while it is to be shown) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
	void startUpdatingTrackInfo() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				// An empty or missing title shows the track_has_no_title text instead.
				String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(trackTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Each section (artist, album, year, status, description) shows heading, divider and
			// text only for a non-empty value; otherwise all three are hidden so no empty heading
			// remains.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is restored after layout by posting it, and only when a
						// description is shown.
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
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled from the trackInfo fields; dialog 3 starts a fetch for
		// pendingInfoItem.
		if (id == 2) {
			startUpdatingTrackInfo();
		}
		else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams are looked up with StreamInfoTask unless the URI already failed, in
				// which case the unknown result is shown straight away.
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.ResultListener successHandler = new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(successHandler);
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.unknown());
					}
				}
				else {
					pendingInfoItem = item;
					// Other tracks report back through the callback object: assets are read from a
					// file descriptor with AssetInfoTask, everything else from its URI with
					// RemoteInfoTask.
					TrackInfoCallback successHandler = new Radio240459TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(successHandler);
						infoTask = task;
						try {
							String fileName = item.uri;
							// The asset path is the playlist folder, or the default folder without
							// a playlist, plus the URI: folder "Radio240459/radio_playlist_82" and
							// URI "a.mp3" give "Radio240459/radio_playlist_82/a.mp3". An empty
							// folder leaves the URI alone.
							String path = playlist != null ? playlist.folder : "Radio240459/radio_playlist_82";
							if (path != null && !"".equals(path)) {
								fileName = path + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e) {
							// When the asset cannot be opened the fetch state is cleared and, on
							// the main thread, the progress dialog removed and the URI shown in a
							// toast.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(item.uri);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(successHandler);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				// With no pending item there is nothing to fetch, so removal of the progress
				// dialog is queued to run after this call.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the current control colour; the text colour is applied either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicButtons = (LinearLayout) findViewById(R.id.music_controls);
			if (musicButtons != null) {
				musicButtons.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int textColor) {
		// With -1 the colour comes from the toolbar theme; when the theme attribute is missing,
		// tintColor keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				tintColor = textColor;
			}
		}
		else {
			tintColor = textColor;
		}

		// The secondary tint equals the main tint unless a toolbar theme supplies an accent
		// colour.
		this.secondaryTint = tintColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps each icon's shape and fills it with the tint.
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service receives this playlist before play, at its current index or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio240459");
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
			// When the service plays this playlist it moves to the previous or next track itself;
			// otherwise only the local current index moves and the rows are redrawn, without
			// playback.
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE from the stored mode.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for example OFF becomes
			// ONE_TRACK with the repeating_current_song toast.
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

	/* OPTIONS MENU - BEGIN */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown in the action bar the share item always sits there with its icon; otherwise
		// it is removed from the menu.
		if (shareInActionBar) {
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

		// The refresh item is kept only when refreshNeeded, and a spinner asked for earlier starts
		// now that the item exists.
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

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The mode goes to this playlist, to the service's playlist and to the stored preference;
		// since getPlaylistMode reads the preference first, the stored value wins later.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist;

		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		else {
			currentPlaylist = null;
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			// The service gets the mode through its setter; the local playlist and the stored
			// preference are updated too.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Repeat items count as handled only with a playlist; the shuffle items leave handled
		// false, so they also reach super.
		switch (item.getItemId()) {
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

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio240459");
				handled = true;
				break;

			case R.id.share: {
				String message = "";

				// Share text: the service's now-playing text unless it is the no_track
				// placeholder, plus the URI of a remote current item; without a service track, the
				// local current item through buildListeningText; with nothing, the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildListeningText(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				handled = true;
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/* OPTIONS MENU - END */

	/* SERVICE SUPPORT - BEGIN */

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Binding is asynchronous, so everything that needs the service but ran earlier is
			// caught up here: controls, blinking, playlist hand-over and autoplay.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Check if we already have playlist
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();

				// If the service has a non-empty playlist matching this one, its instance is
				// adopted so both share the current index and state; with none or an empty one,
				// this playlist is handed to the service; any other playlist in the service is
				// left alone.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.matches(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}

				// Same autoplay rule as refreshPlaylistView: only when stopped, or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayPending = false;
				}
				else if (startPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind
			// again and onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is switched before the screen's own cache file is loaded.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio240459_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			streamInfo = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isCurrentPlaylistActive()) {
				return;
			}

			// Player state changed
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Preparing shows the new title, the pause button and a zeroed seek bar and
					// time.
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

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Refresh the list rows
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int timeOffset = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timeOffset);
					setTimeText(TimeFormatter.format(timeOffset));
				}
				else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, new text is blanked
				// unless the title already shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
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
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when bound and the service has
				// no playlist or one matching the old list. The loaded list gets the stored repeat
				// and shuffle modes, goes to the service, is shown and saved.
				boolean isCurrentlyLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio240459_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replaceServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (isCurrentlyLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Refresh the list and save it to our file
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As for a loaded playlist but without saving; the spinner stops even when no list
				// came back.
				boolean isCurrentlyLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio240459_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replaceServicePlaylist(playlist);
					refreshPlaylistView();

					if (isCurrentlyLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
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

	// Replace currently active playlist with this one
	private void replaceServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, keeping its place. When the service's list differs
		// from this one it must match newPlaylist, or the service keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is searched in the new list, first as an
					// object, then by URI. For example index 3 whose item moved to 5 becomes 5.
					int oldIndex = servicePlaylist.getCurrentIndex();

					// If matching on particular object not found, try matching on URI
					if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							oldIndex = newPlaylist.indexOf(item);

							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback, off the main thread. The
	 * activity field must be set before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio240459 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean itemUpdated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both network-state flags are read once, so one pass sees consistent values.
				boolean isByteCaching = NetworkState.isStorageAvailable();
				boolean isDownloading = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is active the placeholder item stands in for the
					// current one.
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int tracksCount = activity.playlist.size();

					for (int i = 0; i < tracksCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							boolean exists = activity.cacheService.isTracked(audioUri);
							if (exists) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								boolean isCaching = cacheItem.cached;
								// A cached flag is cleared when storage is unavailable or its file
								// is gone; a DOWNLOADED item gets the flag back when its file
								// exists, else its state drops to NONE.
								if (isCaching) {
									boolean requiredOn = isByteCaching;
									if (requiredOn) {
										requiredOn = activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									}

									if (!requiredOn) {
										activity.cacheService.setItemFlag(audioUri, false);
										itemUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = isByteCaching;
									if (isAvailable) {
										isAvailable = activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									}
									if (isAvailable) {
										activity.cacheService.setItemFlag(audioUri, true);
									}
									else {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
									itemUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED downloadable, non-live items restart when downloads are
								// allowed; PLAYING or STREAMING records of any track other than
								// the current one become STOPPED.
								if (isDownloading && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadDefault(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isActivePlaylist || !isCurrent) {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
										itemUpdated = true;
									}
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service.
							if (isActivePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									itemUpdated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
									itemUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; no playback state is
					// written.
					int tracksCount = activity.playlist.size();

					for (int i = 0; i < tracksCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean exists = activity.cacheService.isTracked(audioUri);
							if (exists) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
								boolean isCaching = cacheItem.cached;
								if (isCaching) {
									boolean requiredOn = isByteCaching;
									if (requiredOn) {
										requiredOn = activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									}

									if (!requiredOn) {
										activity.cacheService.setItemFlag(audioUri, false);
										itemUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = isByteCaching;

									if (isAvailable) {
										isAvailable = activity.cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									}

									if (isAvailable) {
										activity.cacheService.setItemFlag(audioUri, true);
									}
									else {
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}

									itemUpdated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return itemUpdated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// Rows are redrawn only when the pass finished and changed something.
			if (!isCancelled() && updated != false) {
				if (activity.recycler != null) {
					RecyclerView.Adapter<?> adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setTrackTitle(String message) {
		// The text is kept even when the view is not found, so saved state still carries it.
		this.statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			// After stopping, the time is forced visible, since the blinker may have left it
			// hidden.
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the time, and the seek bar when it has been found, then reschedules itself
			// every 1000 ms while playing; a position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar == null) {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {

						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.action.LOAD", null, this, Radio240459_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240459_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio240459.PlaylistManager.action.SAVE", null, this, Radio240459_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio240459_playlist.json");
		// The playlist to save travels through the manager's static slot, so it is set before the
		// service starts.
		Radio240459_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
		// Expanding the action view shows the spinner; without the item the request waits in
		// progressPending.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			// Start the animation once the menu item exists
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	private String getRingtoneTypeName(int requestType) {
		int resource;

		// Takes RingtoneManager type constants, not the 1 to 3 request types; any other value
		// throws.
		switch (requestType) {
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(requestType));
		}

		return getString(resource);
	}

	private void setRingtoneForTrack(int trackIndex, int ringtoneType) {

		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and a phone for ringtones; the first failure shows its toast and the service is not
		// started.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	private void updatePlaybackUi() {
		// Only the service's state for this playlist is shown. The title is fetched only while the
		// view is unknown, which playTrack and onStop arrange by clearing it.
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				// Start the progress updater
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting leaves at most one pending copy of the updater.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing; otherwise play shows.
		boolean isTheActivePlaylist = isPlaying && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isTheActivePlaylist) {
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
			if (isTheActivePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int position) {
		// The local index moves even without a service; play starts only when the adapter has an
		// item at that position and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch the new track's title.
			trackTitleView = null;

			// If the connection was lost, the same intent is used to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/* SERVICE SUPPORT - END */

	@Override
	public void onDestroy() {
		// A running fetch is cancelled and references dropped, so a late result does not act on
		// this destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if any
		if (playlistExpandable && !Radio240459_PlaylistManager.isSaving(this)) {
			// Saved only for expandable playlists and when the manager is not already saving.
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both services are unbound and their flags reset, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			cacheService = null;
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

		// Cached views are forgotten so lookups run again after a restart; blinking and the
		// spinner stop.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}
}
