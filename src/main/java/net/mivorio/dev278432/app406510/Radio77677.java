/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with AudioCacheService handling downloads and Radio77677_PlaylistManager loading, expanding and
 * saving the list. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves an expandable list, unbinds the services and unregisters the receivers. The
 * playlist field is shared with the service: on connect and after each load the two are reconciled
 * through matches(), and controls send Intents to the service class. Track info for a context-menu
 * row is fetched by async tasks while DIALOG_PROGRESS is shown, then displayed in DIALOG_META, and
 * its text survives recreation in the saved instance bundle. Ringtone, notification and alarm
 * actions pass write-settings and storage permission checks before SetRingtoneService is started.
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

import net.mivorio.dev278432.app406510.AudioService.PlaybackState;
import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;

/**
 * The activity is its own click, row click and context menu listener; refreshList passes this
 * three times to the PlaylistAdapter, so every row and control event lands in the methods below.
 */
public class Radio77677 extends MivorioActivity implements View.OnClickListener,
																	PlaylistAdapter.ItemClickListener,
																	PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs: DIALOG_PROGRESS is shown while a track info lookup runs, and
	 * DIALOG_META shows its result.
	 */
	private static final int DIALOG_META = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the track
	 * index from the item id, because onCreateContextMenu adds every entry with the row position
	 * as its id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIF_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_META = 6;
	private static final int MENU_GROUP_PLAY_LOCKED = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_REPLAY = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE_PLAY = 16;
	private static final int MENU_GROUP_STOP_PLAY = 17;
	private static final int MENU_GROUP_REPLAY_PLAY = 18;
	private static final int MENU_GROUP_REMOVE = 19;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and kept in permissionRequestCode;
	 * onRequestPermissionsResult and retryWithPermission map each one to a RingtoneManager type.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	
	/**
	 * A value of -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and it is
	 * passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText so the title comes back after
	 * recreation, and compared with no_track when playback stops.
	 */
	private String statusText;
	/**
	 * The refresh action from the options menu. It is null until the menu is built and stays null
	 * when refreshNeeded is false, in which case startRefreshAnimation records
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * then starts the animation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
	 * set.
	 */
	private boolean refreshNeeded;
	
	
	// UI options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags, together with ringtoneAllowed, gate the context menu entries.
	 * onContextItemSelected checks them again, so clearing a flag also blocks the action.
	 */
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * True when the track arrays describe a list that must go through the playlist manager. In
	 * that case onStop saves the list, onRestart reloads or expands it, and the flag is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The list shown in the RecyclerView. When it matches the service's list it is replaced by the
	 * service's instance, so later edits here, such as the current index or modes, act on the
	 * object the service plays from.
	 */
	private Playlist playlist;
	
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	// Service variables
	private CacheSession cacheBinding;
	/**
	 * Taken from the binder's serviceRef in playbackConnection. It is null before the first
	 * connect and after onDestroy, and most methods check it before sending commands.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding marks a bind already requested, so onStart does not bind twice; onStop
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * cacheBindRequested holds the return value of bindService, so onStop unbinds cacheConnection
	 * only when the bind was accepted.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	// UI variables
	private int toolbarColor;
	
	/**
	 * A ringtone action waiting on a permission, and the row it applies to. The value -1 means
	 * none; every path through the dialogs, the settings screen and the permission result clears
	 * both when it ends.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack extra on a fresh launch, and autoPlayPending
	 * starts track 0 on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service consumes them
	 * and resets them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
		
	/**
	 * A single Toast that showToast reuses, so a quick run of mode changes replaces the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private boolean retainingInstance;
	/**
	 * The colour that applyThemeColor applies to the control icons and texts; it is also the
	 * starting value of highlightColor there.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Created with the activity on the main thread, so lookup callbacks that post through it touch
	 * the dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	
	// Playlist display
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field so saveListPosition and restoreListPosition can read and set the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so at most one of each is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * While true, the track info dialog is open; it is saved and restored so
	 * prepareTrackInfoDialog fills the dialog again after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the dialog's scroll view; it is set to 0 for each new result so new
	 * text opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog contents, filled by showTrackInfo or by the TrackInfoCallback in onPrepareDialog,
	 * read by prepareTrackInfoDialog and saved in the bundle under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo, and on restore it
	 * makes onCreate treat a lookup as interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URI whose last lookup returned no info, saved under LastBad7Html. isNewUrl returns
	 * false for it, so asking again for the same stream shows unknown info without another
	 * request.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * Playback views found lazily; onStop sets seekBar and trackTitleView to null so they are
	 * looked up again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Connects to AudioService and reconciles its playlist with the one shown here, then consumes
	 * any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder wraps the service in serviceRef; audioService stays null if that
			// reference yields nothing, and the checks below depend on that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist starts the blinker, so the time text flashes as it
			// does on a Paused broadcast.
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list that matches ours gives us its instance, so both
				// sides share one object. A service with no list, or an empty one, is given ours.
				// A non-matching list is left alone, and isPlaylistPlaying stays false.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed only when the service is idle or paused on another list. If
				// it is paused on this playlist, canAutoPlay is false, so a paused track is not
				// restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An explicit track from the launch Intent wins over auto-play of track 0. The
				// early return skips the autoPlayPending branch, which is cleared here as well.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connects to AudioCacheService and points it at this activity's cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// The current file is switched before the activity-specific file is loaded, so the
			// load goes into audio_cache.dat's slot rather than whatever file the service had
			// open.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77677_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBinding together with cacheBound leaves no stale handle once the
			// service is gone.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	/**
	 * Holds the visibility for the next tick: each run shows or hides currentTimeView and flips
	 * the flag, so the time text flashes while paused.
	 */
	private boolean trackInfoBlink = false;
	private Blinker blinkTask = new Blinker(new Runnable () {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(trackInfoBlink ? View.VISIBLE : View.INVISIBLE);
				trackInfoBlink = !trackInfoBlink;
			}
		}
	});
	
	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text changes, and the repost goes through
				// currentTimeView, which setTimeText has just looked up.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch(requestCode) {
	    	case REQUEST_WRITE_SETTINGS: {
	    		if (canWriteSettings()) {
		    		if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
		    			retryWithPermission(permissionRequestCode, pendingTrackIndex);
		    		}
	    		}
	    		else {
	    			permissionRequestCode = -1;
	    			pendingTrackIndex = -1;
	    		}
	    		break;
	    	}
    	}

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(View view) {
		if (view != null) {
			final int vId = view.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);   // do before starting service
		            audioService.playerType = AudioManager.STREAM_MUSIC;
					// TRACK_INDEX is the playlist's current index, or 0 with no playlist, so Play
					// resumes from the highlighted row.
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
					serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(serviceIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77677");
				}
			}
			else if (vId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == R.id.prev) {
				// When the service plays this playlist, previous and next go through it. Otherwise
				// only the local current index moves, and the rows are redrawn so the highlight
				// follows.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (vId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (vId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; currentPlaylistMode reads the saved
				// preference first, so the toggle follows the stored mode even before a playlist
				// exists.
				ShuffleMode shuffleMode = currentPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist, or a
				// null mode, the cycle starts from OFF, so the first tap gives ONE_TRACK.
				RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    @Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77677");
	}

    @Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_META, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone also needs a phone radio; hasTelephony returns false only when a
			// TelephonyManager reports PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(MENU_GROUP_NOTIF_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77677_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			switch(item.getGroupId()) {
				// Only records the item and shows the progress dialog; the lookup itself starts in
				// onPrepareDialog for DIALOG_PROGRESS.
				case MENU_GROUP_META: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				case MENU_GROUP_RINGTONE: {
					if (ringtoneAllowed) {
						// Below Android M canWriteSettings is always true, so these go straight to
						// the storage permission check; from M on the user is first sent to the
						// write-settings screen.
						if (canWriteSettings()) {
							retryWithPermission(PERMISSION_RINGTONE, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIF_SOUND: {
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							retryWithPermission(PERMISSION_NOTIFICATION_SOUND, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, id);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND: {
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							retryWithPermission(PERMISSION_ALARM_SOUND, id);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, id);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if (shareAllowed) {
						android.content.Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								// describeItem returns an empty string when the item has neither a
								// title nor a URI, and the share then falls back to the app name.
								String description = describeItem(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
	
						if (null != shareIntent) {
							startActivity(shareIntent);
						}
					}
					break;
				}
	            case MENU_GROUP_PLAY_LOCKED: {
	                // Downloads the track and plays it when the download ends. The PLAY Intent is
	                // wrapped in a PendingIntent and handed to the cache service, which fires it
	                // as its auto-play Intent. A live stream or a non-downloadable item does
	                // nothing.
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(id);
	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                        // Android matches PendingIntents by Intent and request code and
	                        // ignores extras, so the request code from RequestCodes.next() is what
	                        // separates this PendingIntent from others built the same way.
	                        int requestCode = RequestCodes.next();
	                        
	                        Playlist childPlaylist = playlist;
	                        
	                        String itemTitle = audioItem.title;
	
	                		Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
	                		intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
	                		intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
	                		if (childPlaylist != null) {
	                			// The playlist id, the manager's action prefix and a PendingIntent
	                			// for a LOAD of the saved JSON let the service rebuild the
	                			// playlist when it plays the download.
	                			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", childPlaylist.id);
	                		}
	                		intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77677_PlaylistManager.getActionPrefix());
	                		
	                        if (itemTitle != null && !itemTitle.isEmpty()) {
	                        	intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", itemTitle);
	                        }
	                        
	                        Intent loadIntent = Radio77677_PlaylistManager.createLoadIntent(this, "Radio77677_playlist.json");
	                		intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	                        
	                		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
	
	                		if (null != pendingIntent) {
	                			// A bound cache service is called directly. Otherwise a DOWNLOAD
	                			// Intent carrying the same URI and auto-play Intent starts the
	                			// service.
	                			if (audioCacheService != null) {
	                				audioCacheService.downloadFile(audioItem.uri, 
	                						false, 
	                						true, 
	                						pendingIntent);			                			
	                			}
	                			else {
	                				Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                				cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
	                				cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
	    				        	cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
	    				        	startService(cacheIntent);
	                			}
	                			analyticsEventName();
	                			getActivityTitleForAnalytics();
	                			Analytics.logEvent("Radio", "Play", "Radio77677");
	                		}
	                		else {
		    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
		    						.show();
	                		}
	                    }
	                }
	                break;
	            }
	    		case MENU_GROUP_REPLAY:
	    		// Both groups just restart the row from the beginning through playTrack.
	    		case MENU_GROUP_STREAM: {
	    			playTrack(id);
	    			analyticsEventName();
	    			getActivityTitleForAnalytics();
	    			Analytics.logEvent("Radio", "Play", "Radio77677");
	    			break;
	    		}
	            case MENU_GROUP_REMOVE: {
	                // Deletes the cached copy through the bound service, or through a DELETE
	                // Intent when the cache service is not bound.
	                if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
	                    if (audioItem != null) {
	                        if (audioCacheService == null) {
		                        Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
	                            startService(intent);
	                        }
	                        else {
	                            audioCacheService.deleteCachedFile(audioItem.uri);
	                        }
	                    }
	                }
	                break;
	            }
	            case MENU_GROUP_CACHE: {
                    // Queues a download without auto-play; live streams and non-downloadable items
                    // are skipped.
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                            	Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            	intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
                            	intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
            					startService(intent);
                            }
                            else {
                            	audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
	            }
	            case MENU_GROUP_CANCEL: {
                    // Cancelling needs the bound cache service; with no binding the choice is
                    // silently ignored.
                    if (playlist != null && audioCacheService != null) {
                    	AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                        	audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
	            }                    
	    		case MENU_GROUP_PAUSE_PLAY: {
	    			// Pause and stop act only when the row is the current track of the list the
	    			// service is playing, so a stale menu on another row cannot pause the wrong
	    			// track.
	    			if (this.audioService != null && playlist != null) {
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	    					audioService.playerType = AudioManager.STREAM_MUSIC;
			                audioService.setAutoPlay(false);
	    					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	    					startService(intent);
	    				}
	    			}
	    			break;
	    		}
	    		case MENU_GROUP_STOP_PLAY: {
	    			if (this.audioService != null && playlist != null) {
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	                        audioService.playerType = AudioManager.STREAM_MUSIC;
					        audioService.setAutoPlay(false);
	    					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	    					startService(intent);
	    				}
	    			}
	    			break;
	    		}
	    		case MENU_GROUP_REPLAY_PLAY: {
	    			// Resets the stored progress of the row to 0 so it replays from the start. The
	    			// current track is also stopped; any other row only needs the cache service.
	    			// The rows are redrawn only when something changed.
	    			if (this.audioService != null && playlist != null) {
	    				boolean changed = false;
	    				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
	    	            		audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
	    				}
	    				else if (audioCacheService != null) {
		    	        	audioCacheService.setItemProgress(playlist.getUri(id), 0);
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
	            default:
	        		return super.onContextItemSelected(item);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio77677_activity_title);
		
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	// With NO_ID the inflated root keeps the id from radio_controls; onToolbarSwatchReady
        	// looks the controls up by R.id.music_controls.
        	stub.setInflatedId(View.NO_ID);
        	View v = stub.inflate();
        	if (v == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        // The buttons come from the inflated controls, and their clicks go to onClick.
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
        recyclerView.setHasFixedSize(true); // true = optimise if size doesn't change

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Filled only while still unset, so a value already present is kept.
        if (accentColor == -1) {
        	accentColor = AppUtils.getAppNameResId(this);
        }
		
		// True when a lookup was running at save time. Either that or an open info dialog makes
		// the manager load with a max age of 0 instead of 86,400,000 ms (24 hours).
		boolean pausing = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	pausing = pendingItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
        boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh launch; on recreation it is ignored,
			// so rotating the screen does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		
        // While the manager is not loading, expandable lists are loaded through the manager and arrive in
        // PlaylistManagerReceiver. Fixed lists are built at once from the resource arrays.
        if (!Radio77677_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio77677_track_types, 
					R.array.Radio77677_track_files);
        	// Expandable lists keep the refresh action, and the playlist arrives later through
        	// PlaylistManagerReceiver.
        	if (playlistExpandable) {
        		refreshNeeded = true;
    			loadPlaylist(!showingTrackInfo && !pausing ? 86400000L : 0L);
        	}
        	else {
        		// A fixed list is built at once from the four resource arrays in the asset folder,
        		// with repeat off, the saved shuffle mode and the class name as id, and is shown
        		// right away.
        		PlaylistExpander expander = new PlaylistExpander(this);
        		expander.folder = "Radio77677/radio_playlist_18";
	        	expander = expander.addTracks(this, 
										R.array.Radio77677_track_files,
										R.array.Radio77677_track_titles,
										R.array.Radio77677_track_descriptions,
										R.array.Radio77677_track_types);
	        	expander.source = PlaylistSource.AUTOMATIC;
	        	expander.shuffleMode = currentPlaylistMode();
	        	expander.repeatMode = RepeatMode.OFF;
	        	expander.id = getClass().getName();
	            playlist = expander.build();
	        	refreshList();
        	}
        }
        else {
        	// While the manager is busy, the list will come through the receiver. On a fresh start
        	// the flags are computed here; on recreation they were restored from the bundle above.
        	if (savedInstanceState == null) {
        		refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77677_track_types, R.array.Radio77677_track_files);
        	}
        	// A running expansion shows the refresh animation again, or marks it to start once the
        	// menu exists.
        	if (Radio77677_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Volume keys then change the music stream that playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme;
        // onToolbarSwatchReady applies the real colour later.
        applyThemeColor(-1);
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
	        case DIALOG_META: {
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
	                    public void onClick(DialogInterface dialog, int button) {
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
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next request builds a new one. Without a task nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
					
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
        
        return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested while refreshMenuItem was null set startProgressWhenReady; the
            // animation starts now that the item exists.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
    	// The inflater goes to the base class, which takes over from here.
    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
        super.onDestroy();
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    // A null status text means these menu choices show no toast.
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            }
	    	case R.id.refresh: {
	    		// The list position is saved first so the expanded list can scroll back to it in
	    		// refreshList.
	    		saveListPosition();
	    		expandPlaylist();
	    		analyticsEventName();
	    		getActivityTitleForAnalytics();
	    		Analytics.logEvent("Radio", "Refresh", "Radio77677");
		    	handled = true;
		        break;
	        }
            case R.id.share: {
            	// The text is built from the service's now-playing text plus the URI of a remote
            	// current item. Without a track it comes from describeItem on the local current
            	// item, and an empty result falls back to listening_to with the app name.
            	String description = "";
            	if (audioService != null && audioService.hasTrack()) {
	                String playerTitle = audioService.getNowPlayingText();
	                if (playerTitle != null && playerTitle.length() > 0) {
	                    // The placeholder no_track is not shared as a title.
	                    if (!playerTitle.equals(getString(R.string.no_track))) {
	                    	description = this.getString(R.string.listening_to, playerTitle);
	                    }
	                }
                	AudioItem audioItem = audioService.getCurrentItem();
                	if (audioItem != null && audioItem.isRemote()) {
                		if (description.length() > 0) {
							description += " ";
						}
                		description += audioItem.uri;
                	}
            	}
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                	description = describeItem(playlist.getCurrentItem());
                }
                
                if (description.length() == 0) {
                	description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
            	setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        		break;
            }
            case R.id.shuffle_mode_on: {
            	setPlaylistMode(ShuffleMode.SHUFFLE, null);
        		break;
            }
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
        		break;
	        }
        }
        
        return handled ? true : super.onOptionsItemSelected(item);
	}

    @Override
	public void onPause() {
	    // The first visible row and playback state are written on every pause, so a later
	    // refreshList scrolls back to them.
	    super.onPause();
	    
        saveListPosition();
	    
	    retainingInstance = false;
	}
	
    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * DIALOG_META.
     */
	void prepareTrackInfoDialog() {
        	// Runs only while showingTrackInfo is set and the view exists. Each optional field
        	// (artist, album, year, shoutcast text, description) shows its heading, divider and
        	// text when non-empty and hides all three otherwise, so a reused dialog keeps no rows
        	// from the previous track.
        	if (showingTrackInfo && trackInfoView != null) {
		        TextView textView =
		    			(TextView) trackInfoView.findViewById(R.id.title_text);
		        if (textView != null) {
		        	// An empty or null title is shown as track_has_no_title, so the title row is
		        	// never blank.
		        	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
		        			? trackInfoTitle 
		        			: getString(R.string.track_has_no_title));
		        }

		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
				else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
		        
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
				else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
		        
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
				else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
		        
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
				else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
		        
		        View descHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descLine = trackInfoView.findViewById(R.id.description_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
				        // The scroll is posted so the saved offset is applied after the new
				        // description has been laid out; the view is only found when a description
				        // is present.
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
        	}
	}
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
        if (id == DIALOG_META) {
        	prepareTrackInfoDialog();
        }
        else if (id == DIALOG_PROGRESS) {
     		final AudioItem item = pendingItem;
    	 	if (item != null) {
	    		if (item.type.isLiveStream()) {
	    			// A stream whose previous lookup failed is not queried again; it goes straight
	    			// to unknown info below.
	    			if (isNewUrl(item.uri)) {
	    				pendingItem = item;
						StreamInfoTask.ResultListener callback =
								new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// A null or unknown result records the URI as failed, and a good
								// result clears the record, so only the last failing stream is
								// skipped.
								if (info == null || info == StreamInfo.unknown()) {
					    			lastFailedUrl = item.uri;
				    				info = StreamInfo.unknown();
								}
								else {
					    			lastFailedUrl = null;
								}
				    			showTrackInfo(item, info);
							}
						};
						
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
						return;
	    			}
	    			showTrackInfo(item, StreamInfo.unknown());
	    			return;
	    		}
	    		
	    		pendingItem = item;
	    		TrackInfoCallback callback =
						new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						pendingTask = null;
						pendingItem = null;
						// When the task returns no info, the item's own title, artist, album and
						// year are shown instead.
						final TrackInfo source = (info != null ? info : new TrackInfo(item.title, item.artist, item.album, item.year));
						if (handler != null) {
							// Posted through the main-thread handler, so the dialog swap and the
							// field writes happen on the UI thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									
									trackInfoTitle = source.title;
									trackInfoAlbum = source.album;
									trackInfoArtist = source.artist;
									trackInfoYear = source.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									
									trackInfoScrollY = 0;
					                showingTrackInfo = true;
					                
					                showDialog(DIALOG_META);
								}
							});
						}
					}
				};
				
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;
					try {
						String url = item.uri;
						// The asset path joins the playlist folder and the URI; for example folder
						// "Radio77677/radio_playlist_18" and URI "a.mp3" give
						// "Radio77677/radio_playlist_18/a.mp3". An empty or null folder leaves the
						// URI as is.
						String playlistFolder = playlist != null ? playlist.folder : "Radio77677/radio_playlist_18";
						String path = (playlistFolder != null && !"".equals(playlistFolder)
								? playlistFolder + "/" + url
								: url);
						
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
	    				if (handler != null) {
	    					handler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    		        			showTrackInfo(item, StreamInfo.unknown());
	    						}
	    					});
	    				}
	    				return;
					}
				}
				
				RemoteInfoTask task = new RemoteInfoTask(callback);
				pendingTask = task;
				task.execute(item.uri);
				return;
		    }
    	 	
    		// Without a pending item there is nothing to fetch, so the progress dialog is removed
    		// on the next turn of the message loop.
    		if (handler != null) {
    			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
    		}
        }
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	
   	@Override
	public void onRequestPermissionsResult(int requestCode, 
	         String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_RINGTONE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            
	            break;
	        }
	    	case PERMISSION_NOTIFICATION_SOUND: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		
	            break;
	    	}
	    	case PERMISSION_ALARM_SOUND: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		
	            break;
	    	}
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    
	    permissionRequestCode = -1;
	    pendingTrackIndex = -1;
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();
		
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Radio77677_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    	    	expandPlaylist();
    		}
            else if (status == PlaylistStatus.SAVED) {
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
	
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// GettingTrackInfo is written only while a lookup is pending, and its presence marks the
		// interrupted lookup in onCreate.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
	    	    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
	
    @Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		
	    if (serviceBound == false && serviceBinding == false) {
	    	serviceBinding = true;
	        Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
	        // BIND_AUTO_CREATE creates the service if needed; the START action and player type
	        // travel with the bind Intent.
	        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBindRequested) {
	        cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }
	        
	    // Settings to filter for which intent broadcasts to respond to
	    if (this.audioReceiver == null) {
	        // LocalBroadcastManager keeps these broadcasts inside the app. CATEGORY_DEFAULT is
	        // added to each filter, so the sending Intents must carry it or no category to match.
	        IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
	        filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
	        filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
	        filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.audioReceiver = new AudioServiceReceiver();
	        
	        if (this.audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, filter);
	        }
	    }
	    
	    if (this.ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.ringtoneReceiver = new SetRingtoneReceiver();
	        
	        if (this.ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
	    }
	    
	    if (this.playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.playlistReceiver = new PlaylistManagerReceiver();
	        
	        if (this.playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
	    }
	    
	    // Fills the controls from the service if it is already bound; otherwise onServiceConnected
	    // does it.
	    updatePlaybackUi();
	}
	
    @Override
	public void onStop() {
		super.onStop();

        // A save already in progress in the manager is not started twice.
        if (playlistExpandable && !Radio77677_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

	    if (blinkTask != null) {
	        blinkTask.stop();
	        // The time text is made visible again, since the blinker may have stopped it while
	        // hidden.
	        if (currentTimeView != null) {
	            currentTimeView.setVisibility(View.VISIBLE);
	        }
	    }

	    if (serviceBound == true || serviceBinding == true) {
	        unbindService(playbackConnection);
	        serviceBound = false;
	        serviceBinding = false;
	    }
	    if (cacheBindRequested) {
	        unbindService(cacheConnection);
	        cacheBindRequested = false;
	        cacheBound = false;
	        audioCacheService = null;
	    }
	
	    if (this.audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(this.audioReceiver);
	        this.audioReceiver = null;
	    }
	    
	    if (this.ringtoneReceiver != null) {
	    	broadcastManager.unregisterReceiver(this.ringtoneReceiver);
	        this.ringtoneReceiver = null;
	    }
	    
	    if (this.playlistReceiver != null) {
	    	broadcastManager.unregisterReceiver(this.playlistReceiver);
	        this.playlistReceiver = null;
	    }
	    
	    if (currentTimeView != null) {
	        currentTimeView.removeCallbacks(progressUpdater);
	    }
	    
	    // Clearing these makes the next updatePlaybackUi or state broadcast look the views up
	    // again and reset the title.
	    this.trackTitleView = null;
	    this.seekBar = null;
	    
	    stopRefreshAnimation();
	}
	
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
	        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	        if (controls != null) {
	            controls.setBackgroundColor(toolbarColor);
	        }
		}
		
		applyThemeColor(textColor);
	}
	
    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "radio_event"; callers ignore the value.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * From Android M, changing system settings needs the user's explicit grant, which
	 * Settings.System.canWrite reports; earlier versions grant it with the manifest.
	 */
	private boolean canWriteSettings() {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    
	    return true;
	}
	
	/**
	 * Builds "title (artist, album, year)" from whichever fields are present. For example, title
	 * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A shareable URI is added
	 * after a space. With no title, the URI alone is used. A non-empty result is wrapped in
	 * listening_to; a null item yields "".
	 */
	private String describeItem(AudioItem audioItem) {
		String fieldsString = "";
        if (audioItem != null) {
        	String title = audioItem.title;
    		String artist = audioItem.artist;
    		String album = audioItem.album;
    		String year = audioItem.year;
        	
            if (title != null && title.length() > 0) {
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            // With an album and year but no artist the result is "Song (B, 1999)"; with only a
	            // year it is "Song (1999)".
	            if (hasArtist || hasAlbum || hasYear) {
	            	fieldsString = title + " (";
	            	if (hasArtist) {
	        			fieldsString += artist;
	           			if (hasAlbum) {
	        				fieldsString += ", ";
	        				fieldsString += album;
		        			if (hasYear) {
		                		fieldsString += ", ";
		                		fieldsString += year;
		        			}
	           			}
	           			else if (hasYear) {
	                		fieldsString += ", ";
	                		fieldsString += year;
	           			}
	            	}
	        		else if (hasAlbum) {
	        			fieldsString += album;
	        			if (hasYear) {
	                		fieldsString += ", ";
	                		fieldsString += year;
	        			}
	        		}
	            	else if (hasYear) {
	        			fieldsString += year;
	            	}
	            	
	            	fieldsString += ")";
	            }
	            else {
	            	fieldsString = title;
	            }

	            if (audioItem.isRemote()) {
	            	if (fieldsString.length() > 0) {
	            		fieldsString += " ";
	            	}
	            	fieldsString += audioItem.uri;
	            }
            }
            else {
            	// With no title, a non-empty URI alone is used; with neither, the result stays
            	// empty.
            	String uri = audioItem.uri;
            	if (uri != null && uri.length() > 0) {
            		fieldsString = uri;
            	}
            }
        }

        return fieldsString.length() == 0 ? "" : getString(R.string.listening_to, fieldsString);
	}

    /**
     * A textColor of -1 means take it from the toolbar theme's text colour. highlightColor
     * defaults to the text colour and becomes the theme's accent colour when a toolbar theme is
     * set.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        
        highlightColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Seeds the manager with an empty playlist that carries the folder, modes and id, then asks it
	 * to expand the track arrays and save the result to Radio77677_playlist.json. The result comes
	 * back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77677_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Radio77677/radio_playlist_18";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio77677_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77677_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77677_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77677_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77677_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77677_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the local playlist, then the service's mode,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode currentPlaylistMode() {
		ShuffleMode playlistMode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			playlistMode = ShuffleMode.valueOf(savedMode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Defaults to OFF when no mode has been saved; a stored name must match a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? RepeatMode.valueOf(modeName) : RepeatMode.OFF;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the list from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.LOAD", null, this, Radio77677_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77677_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True only when the service is bound and holds a list that matches the local one; most UI
	 * updates and broadcasts are ignored otherwise.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * False for null, and for the last stream that returned no info.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}
	
	/**
	 * Needs the bound cache service to resolve the cached path, and a non-empty name; an empty
	 * name counts as unavailable.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	private boolean hasTelephony() {
		boolean value = false;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			// Device has telephony.
			value = true;
		}
		
		return value;
	}

	/**
	 * True only in the MEDIA_MOUNTED state; a read-only or missing card counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		boolean value = false;
		
		String state = Environment.getExternalStorageState();
	
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			value = true;
		}
		
		return value;
	}

	// Copies the current track position of the service's playlist into the newly loaded one
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is a different object, the new list must match it, or
				// the service is left alone. The current index then comes from the service's
				// position if that slot still holds the service's current item; otherwise the item
				// is searched in the new list, first as an item and then by URI.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int newPosition = servicePlaylist.getCurrentIndex();
					if (newPosition == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// For example, if the service reports index 3 but item 3 is no longer
							// its current track, the playing item's position in the new list is
							// used, or -1 if it is absent, which leaves the index unchanged.
							newPosition = newPlaylist.indexOf(item);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The playback state is copied even when the lists are the same object, so the new
				// list's rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * Moves the current index first, so the service receives the list already pointing at the
	 * chosen row. Nothing is sent unless the adapter has an item at that position and the service
	 * is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem fromItem =
				(adapter != null ? adapter.getItem(position) : null);
		if (fromItem != null && audioService != null) {
			audioService.setPlaylist(playlist); // do before starting service
            audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			
			this.trackTitleView = null;   // to enforce reload
			
			// Binding here covers a play before the first connect; onServiceConnected then
			// refreshes the controls.
			if (!serviceBound) {
				// start listening for service updates
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, restores the
	 * scroll position, then consumes a pending auto-play the same way onServiceConnected does.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		int layout = R.layout.audio_list_row_radio77677;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				// A stopped service, or one paused on another list, starts the requested track; a
				// service paused on this list keeps its track.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the pending action, then checks storage permission. If it is granted, the ringtone is
	 * set at once and the pending state is cleared; otherwise the system request, after an
	 * explanation if needed, finishes in onRequestPermissionsResult.
	 */
	private void retryWithPermission(int permissionRequestCode, int trackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77677.this,
								        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								        		Radio77677.this.permissionRequestCode);
								break;
							default:
					        	Radio77677.this.permissionRequestCode = -1;
					        	Radio77677.this.pendingTrackIndex = -1;
					            break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	Radio77677.this.permissionRequestCode = -1;
			        	Radio77677.this.pendingTrackIndex = -1;
					}
				});
		    } 
		    else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                permissionRequestCode);
		    }
		}
		else {
			switch (permissionRequestCode) {
				case PERMISSION_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		    this.permissionRequestCode = -1;
		    this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to open the write-settings screen for this package. The result returns through
	 * onActivityResult with REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
				        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        i.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
				        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
				    	break;
					}
					default:
			        	Radio77677.this.permissionRequestCode = -1;
			        	Radio77677.this.pendingTrackIndex = -1;
			            break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
	        	Radio77677.this.permissionRequestCode = -1;
	        	Radio77677.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Reads the saved first visible row from this activity's private preferences, defaulting to 0
	 * for the top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The playlist object is handed to the manager through setCurrentPlaylist before the SAVE
	 * Intent starts, so the service saves this instance.
	 */
	private void savePlaylist() {
   		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.action.SAVE", null, this, Radio77677_PlaylistManager.class);
   		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77677_playlist.json");
   		Radio77677_PlaylistManager.setCurrentPlaylist(playlist);
   		startService(intent);
	}

	/**
	 * NO_POSITION, as with an empty list, is stored as 0. The playback state and current index are
	 * saved along with the scroll position.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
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

	/**
	 * Sets the mode on both the local and the service playlist, which may be one object, and
	 * stores it so currentPlaylistMode returns it on the next start.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
		        editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
		    }
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The service gets the mode through its setter, while the local list field is set directly;
	 * the preference is read back by getRepeatMode when a list is loaded.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status) {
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
        if (status != null && status.length() > 0) {
            showToast(status);
        }
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and telephony
	 * for the ringtone type only. Each failure shows its own toast; success hands the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG)
							.show();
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
		else {
			Toast.makeText(this, 
							getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has no time view.
	 */
	private void setTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; a back
	 * press or outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String message, 
										DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Empty text is ignored; otherwise the shared toast's text is replaced and shown again.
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

	/** Ends a finished lookup: as showTrackInfo does first. */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** New trackInfo fields are shown from the top, as the lookup results set them. */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows stream info for a live item. For a known result the title becomes the item title, a
	 * blank line and the song title, for example "Radio X", two line breaks, then "Song"; the
	 * status, listener and bitrate lines go in the shoutcast field. Artist, album and year are
	 * cleared.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
    	pendingTask = null;
    	pendingItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
        		@Override
        		public void run() {
    		    	removeDialog(DIALOG_PROGRESS);
    		    	
    		    	String trackInfoText = "";
    		    	// Unknown info keeps just the item title and an empty shoutcast text, so that
    		    	// section is hidden.
    		    	if (info == null || info == StreamInfo.unknown()) {
						trackInfoTitle = audioItem.title;
    		    	}
					else {
						String endl = System.getProperty("line.separator");
	    	        	trackInfoTitle = (info.getSongTitle().length() > 0 
	    	        						? audioItem.title + endl + endl + info.getSongTitle()
	    	        						: audioItem.title);
	    	        	// A status of 0 reads as offline and any other value as online; the
	    	        	// listener counts and bitrate are formatted into the string resources.
	    	        	trackInfoText = 
	    	        			getString(info.status != 0 
	    	        						? R.string.metadata_status_online
	    	        						: R.string.metadata_status_offline) + endl
	    	        			+ getString(R.string.metadata_current_listeners,
	    	        							info.currentListeners,
	        	        						info.uniqueListeners) + endl
	        	        		+ getString(R.string.metadata_peak_listeners,
	        	        						info.peakListeners) + endl
	        	        		+ getString(R.string.metadata_max_listeners,
	        	        						info.maxListeners) + endl
	        	        		+ getString(R.string.metadata_bitrate,
	        	        						info.bitrate);
					}
					trackInfoShoutcast = trackInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                
		    	    showDialog(DIALOG_META);
	    			isNewUrl(audioItem.uri);
        		}
    		});
    	}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
           	MenuItemCompat.expandActionView(refreshMenuItem);
           	
           	startProgressWhenReady = false;
		}
    	else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even when no item exists, so a later menu build does not
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
	}
	
	/**
	 * Shows pause and hides play only when enable is true and this playlist is the one playing; in
	 * any other case play is shown and pause hidden.
	 */
	private void updatePlayControls(boolean enable) {
	    enable = enable && isPlaylistPlaying();
	    
        ImageButton playButton = this.playButton;
        if (playButton == null) {
        	playButton = this.playButton = (ImageButton) findViewById(R.id.play);
        }
    	if (playButton != null) {
	        if (enable) {
	            playButton.setVisibility(View.GONE);
	        }
	        else {
	            playButton.setVisibility(View.VISIBLE);
	        }
    	}
        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
        	pauseButton = this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
	        if (enable) {
	            pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	            pauseButton.setVisibility(View.GONE);
	        }
    	}
	}
	
	/**
	 * Updates nothing unless the service is bound and playing this playlist. The title is set only
	 * when the title view has not been looked up yet, and the one-second progress loop is
	 * restarted only while playing.
	 */
	private void updatePlaybackUi() {
	   	if (audioService != null && isPlaylistPlaying()) {
        	if (audioService.hasTrack()) {
    	        if (trackTitleView == null) {
    	        	setTrackTitle(audioService.getNowPlayingText());
    	        }    	            

        		int currentPosition = audioService.getPosition();
        		String positionText = (currentPosition != -1 
	        							? TimeFormatter.format(currentPosition) 
	        							: "0:00");
                setTimeText(positionText);
    	        
    	        boolean isPlaying = audioService.isPlaying();
    	        if (isPlaying) {
	    	        if (currentTimeView != null) {
		    	        // Removing pending runs first keeps a single progress loop instead of
		    	        // several stacked ones.
		    	        currentTimeView.removeCallbacks(progressUpdater);
		    	        currentTimeView.postDelayed(progressUpdater, 1000);
	    	        }
    	        }
        	}
        	else {
        		setTimeText("0:00");
        	}
            
            boolean playerPlaying = audioService.isPlaying();
            updatePlayControls(playerPlaying);
    	}
	}
	
    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	/**
	 * Reacts to the service's broadcasts only while it plays this playlist; otherwise every
	 * broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
        	if (isPlaylistPlaying()) {
				if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
					intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// null or unknown name.
					final PlaybackState playbackState =
							PlaybackState.valueOf(state);
	                switch(playbackState) {
	                    case Playing: {
	                		updatePlaybackUi();
	                		
	                		updatePlayControls(true);
	                		
	                        if (blinkTask != null) {
	                            if (currentTimeView != null) {
	        	                    blinkTask.stop();
	        	                    currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                        }
	                        break;
	                    }
	                    // Preparing shows the new track's title and the pause button at once, and
	                    // resets the bar and time to 0:00 before playback starts.
	                    case Preparing: {
	        	        	if (audioService != null) {
	        	        		setTrackTitle(audioService.getNowPlayingText());
	        	        	}
	                        
                            updatePlayControls(true);
	                        
	                        if (blinkTask != null) {
	                            if (currentTimeView != null) {
	        	                    blinkTask.stop();
	        	                    currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                        }
	        	        	if (seekBar != null) {
	        	                seekBar.setProgress(0);
	        	        	}
	        	        	setTimeText("0:00");
	                        break;
	                    }
	                    // Paused shows the play button and flashes the time text until playing or
	                    // stopping stops the blinker.
	                    case Paused: {
	                		updatePlayControls(false);
	                        if (blinkTask != null) {
	        	                blinkTask.start();
	                        }
	                        break;
	                    }
	                    case Stopped: {
	                    	if (seekBar == null) {
	                        	seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    	}
	                    	if (seekBar != null) {
	                            seekBar.setProgress(0);
	                    	}
	                        setTimeText("0:00");

	                        updatePlayControls(false);
	                        
	                        if (blinkTask != null) {
	                            if (currentTimeView != null) {
	        	                    blinkTask.stop();
	        	                    currentTimeView.setVisibility(View.VISIBLE);
	                            }
	                        }
	                        // On stop the title is cleared unless it already reads no_track, so
	                        // the placeholder is not wiped.
	                        if (statusText != null 
	                        		&& !statusText.equals(getString(R.string.no_track))) {
	    	                    setTrackTitle("");
	                        }
	                        break;
	                	}
	                    default:
	                    	break;
	                }
	                
	                // Every state change redraws the rows, so per-row play and pause markers
	                // follow the service.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	               	if (adapter != null) {
	               		adapter.notifyDataSetChanged();
	               	}
				}
				else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
	    			// The seek position from the broadcast updates the bar when one exists; the
	    			// time text is updated in both branches.
	    			if (seekBar != null) {
			    		int newPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(newPosition);

		        		String positionText = TimeFormatter.format(newPosition);
		                setTimeText(positionText);
	    			}
	    			else {
			    		int newPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
		
		        		String positionText = TimeFormatter.format(newPosition);
		                setTimeText(positionText);
	    			}
				}
	    		else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    			String playerTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
	    			// An empty now-playing text shows no_track. A text that arrives while stopped
	    			// is replaced by an empty title unless no_track is showing.
	    			if (playerTitle == null || playerTitle.length() == 0) {
	    				playerTitle = getString(R.string.no_track);
	    			}
	    			else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
	    				if (statusText != null 
	    						&& !statusText.equals(getString(R.string.no_track))) {
	                        playerTitle = "";
	    				}
	    			}
	    			setTrackTitle(playerTitle);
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
	}
	
	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the local one and
	 * is merged into the service; a missing file starts an expansion; an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				
			if ("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided against the old playlist, before it is replaced, so the
				// service only takes the new list when it was already playing ours or had none.
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = currentPlaylistMode();
				
				Playlist audioPlaylist = Radio77677_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					// Saved repeat and shuffle modes are applied to the new list before it is
					// merged, so the service receives them too.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					
					refreshList();
			        // A freshly loaded list is saved again through the manager.
			        savePlaylist();
	                
					if (updateService) {
        				audioService.setPlaylist(playlist);
	                	audioService.playerType = AudioManager.STREAM_MUSIC;
					}
			    	updatePlaybackUi();
			        
	        		// A service still paused on this list after the reload starts the blinker, as
	        		// a Paused broadcast would.
	        		if (audioService != null && isPlaylistPlaying()
	        				&& audioService.getPlaybackState() == PlaybackState.Paused) {
    	                if (blinkTask != null) {
    	                	blinkTask.start();
    	                }
	        		}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list, or one too old, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = currentPlaylistMode();
				
				Playlist audioPlaylist = Radio77677_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
				
    				refreshList();
				    
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				
				// The refresh animation ends after every expansion broadcast, even when the
				// manager provided no list.
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app406510.Radio77677.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

    // Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio77677 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this list is not the service's, currentItem is AudioItem.empty(), and
					// playlistPlaying being false already skips the play-state update below.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag whose file is gone, or whose storage is
								// unavailable, is cleared. A DOWNLOADED item without the flag gets
								// it if the file exists, or drops back to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued downloads are restarted only when downloading is allowed,
								// and never for live streams or non-downloadable items.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!playlistPlaying || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistPlaying && isCurrent) {
								CacheState newState;
								// The current row's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. In any other state
								// the row is left as is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									}
									else {
										newState = CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the cached flags are checked against the
					// files, with the same rules as above.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
