/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, mostly by sending it action intents with startService. An expandable playlist is
 * read from or rebuilt into a JSON file by Radio77779_PlaylistManager. That service returns its
 * result through a static shared playlist plus local broadcasts, which PlaylistManagerReceiver
 * adopts. A playlist that is not expandable is built in place from resource arrays. Receivers
 * registered in onStart and removed in onStop copy service state into the title, time, seek bar
 * and play/pause buttons. Context menu actions lead to sharing, a track info dialog filled by
 * background tasks, cache downloads, or setting a ringtone after a write-settings then storage
 * permission chain.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshAdapter passes `this` three
 * times.
 */
public class Radio77779 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and it supplies
	 * the app name for the fallback share text.
	 */
	int themeId = -1;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the last text passed to setTrackTitle, even when the view was missing. It is saved in
	 * the bundle, and it is compared with the 'no track' string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * The six trackInfo strings are the content of the track info dialog. setTrackInfo or the info
	 * callbacks write them, prepareTrackInfoDialog reads them, and they survive recreation through
	 * the bundle.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onPrepareDialog starts the fetch from it. It is saved
	 * as "GettingTrackInfo", so a recreated activity re-runs the fetch, and it is cleared when a
	 * result is shown or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * The URI that isNewHtml compares against: a live stream whose URI equals it skips the stream
	 * info fetch and shows unknown info. It is volatile so that a write made on any thread is seen
	 * by the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Decided from the track type and file arrays on a fresh start, then carried in the bundle.
	 * When true, the list goes through the playlist manager (load, save, expand, refresh); when
	 * false, it is built directly in onCreate.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh start that did not come from a notification. It is consumed by
	 * whichever of refreshAdapter or onServiceConnected first has both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only while needRefresh keeps the refresh item in the menu; showRefreshAction and
	 * hideRefreshAction expand and collapse it as the progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;
	private Playlist playlist;
	private CacheSession infoLoader;
	/**
	 * True while the track info dialog is up. When restored as true, onCreate loads the playlist
	 * with a max age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	private SeekBar seekBar;
	/**
	 * Codes 1 to 3 serve three purposes. They are the kind kept in pendingPermissionRequest, the
	 * requestCode given to requestPermissions, and the case that onRequestPermissionsResult maps
	 * to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
	/**
	 * Result code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The two pending fields hold -1 when no request is open. They carry the action kind and track
	 * position across the asynchronous permission and settings steps, and they are reset after
	 * every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Ids used with showDialog, so the framework routes them to onCreateDialog and onPrepareDialog
	 * below.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Kept and reused by showMessage, so quick repeated messages replace the text of one toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colours are replaced by applyThemeColor at the end of onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int currentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBinding is true from the bindService call until a connection arrives. onStop unbinds
	 * when either flag is set, so a bind that has not connected yet is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the context menu entries and their handlers. With the values as
	 * initialised, the menu offers only track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on each blinkTimer tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * A track position from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * start. -1 means none, and it is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio77779.CacheSyncTask cacheSyncTask;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	/**
	 * Turns local broadcasts from the audio service into UI changes. It acts only while the
	 * service's playlist matches this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Without this guard, a service playing some other list would overwrite this screen's
			// title, time and buttons.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the STATE extra is missing or is not a PlaybackState constant
				// name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the seek bar and time to 0:00 and shows the play button. It
					// stops the blink, leaving the time visible, and blanks the title unless it
					// already reads 'no track'.
					case Stopped:
						// Looked up again here because onStop sets seekBar to null.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// Stopping the blinker could leave the time hidden in mid-blink, so
						// visibility is forced back on.
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// A paused track is shown by the blinking time text and a visible play button.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
						
					case Playing:
						// updatePlaybackUi refreshes the time and schedules progressUpdater one
						// second out.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
						
					// Preparing shows the service's now-playing text and the pause button before
					// audio starts. It also puts the position back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Every state change rebinds all rows so the adapter can redraw them against the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when absent; the time text is updated
				// whether or not a seek bar is present.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/*
				 * An empty text shows 'no track'. While stopped, a title other than
				 * 'no track' is cleared instead.
				 */
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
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
	 * Receives replies to the load, expand and save requests sent to Radio77779_PlaylistManager,
	 * and adopts the playlist the manager left in its static shared slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			boolean wasPlaying;
			if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when a service exists
				// and either has no playlist or holds one matching the old list. Only then is the
				// new instance pushed to the service below. A null service gives false.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getPlaylistMode();
				// A null shared playlist means there is nothing to adopt, and the broadcast is
				// then ignored.
				Playlist loaded = Radio77779_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// The loaded list gets the modes this activity applies to every list.
					// `getRepeatMode` always gives OFF.
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					// Copies the service's current index and playback state into the new list
					// before the adapter is rebound to it, so the highlighted row stays on the
					// playing track.
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Writes the adopted list back through the manager, which also places this
					// instance in the shared slot.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						// Every hand-off to the service sets `playerType` to STREAM_MUSIC, the same value
						// this activity sends in the PLAYER_TYPE extra.
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					// updatePlaybackUi does nothing unless the service now matches this playlist;
					// a paused match also restarts the blinking time.
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from the resource arrays. That
				// expansion also asks the manager to save the result.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same adoption as for a load, except that it does not save here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// progress is then cleared.
				wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getPlaylistMode();
				Playlist loaded = Radio77779_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only a failed expansion clears the refresh progress; other errors leave
						// the indicator as it is.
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
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77779_activity_title);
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
		// The parent activities are listed in a string-array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@SuppressWarnings("UnusedReturnValue")
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// ##########################
	// ##### Activity stuff #####
	// ##########################
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This handles the return from the system write-settings screen. If writing settings is
		// now allowed, the storage permission step resumes with the saved kind and track.
		// Otherwise the pending request is dropped. Every result, including other codes, still
		// goes to super.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionFor(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		// A null view is ignored; otherwise the view id picks the action.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The playlist is handed to the service first, so the PLAY action's TRACK_INDEX
				// refers to this list. The index is the playlist's current position, or 0 when
				// there is no playlist. Without a bound service the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77779");
				}
			} else if (id == R.id.pause) {
				// Pause and stop are sent only when a service reference exists; they carry no
				// extras.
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
				// If the service is playing this list, the service steps to the previous track.
				// Otherwise only the local cursor moves and the rows redraw, with no playback.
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
						// Next uses the same split as previous, with the local step done by
						// advance in MANUAL mode.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_repeat) {
				// A null playlist or a null mode counts as OFF. Taps cycle OFF, then ONE_TRACK,
				// then ALL_TRACKS, then back to OFF. From OFF, one tap gives ONE_TRACK and a toast
				// saying the current song repeats.
				Playlist.RepeatMode rmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (rmode) {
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
			} else if (id == R.id.indicator_shuffle) {
				// getPlaylistMode prefers the stored preference, so the toggle is based on the
				// saved mode, not necessarily on the playlist object.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} 
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the track position as the item id and the action as the group
		// id, so pos here is a playlist index.
		int pos = item.getItemId();
		// An id of -1 is not a track entry and goes to super.
		if (pos != (-1)) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 need two grants. If settings cannot be written yet, the settings
				// screen comes first, and onActivityResult resumes with the storage request.
				// Otherwise the storage request happens now.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_RINGTONE, pos);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, pos);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, pos);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, pos);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_ALARM, pos);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, pos);
						}
					}
					break;
				case 4:
					// Share builds the text with describeNowPlaying for that row. An empty result
					// becomes 'listening to <app name>'. A missing item or playlist shows a toast
					// and nothing is sent.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem aitem = playlist.getItem(pos);
							if (aitem != null) {
								String body = describeNowPlaying(aitem);
								if (body.length() == 0) {
									body = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, body);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Track info only records the item and shows the progress dialog;
					// onPrepareDialog starts the background fetch for pendingItem.
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(pos);
						if (aitem != null) {
							pendingItem = aitem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// Download-then-play applies only to downloadable items that are not live
					// streams. A PendingIntent that plays this position is handed to the cache
					// service to fire after the download. It carries the playlist id, the manager
					// prefix, any title, and a nested PendingIntent that reloads the playlist
					// file.
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(pos);
						if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
							// Each PendingIntent here takes its own code from RequestCodes.next().
							int requestCode = RequestCodes.next();
							Playlist plist = playlist;
							String title = aitem.title;
							Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (plist != null) {
								playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", plist.id);
							}
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77779_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							Intent loadIntent = Radio77779_PlaylistManager.createLoadIntent(this, "Radio77779_playlist.json");
							playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request goes as a DOWNLOAD intent, which also starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(aitem.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", aitem.uri);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio77779");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download only, with AUTOPLAY false, under the same downloadable and not-live
					// conditions as above.
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(pos);
						if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(aitem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", aitem.uri);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; unlike download and delete, there is
					// no intent fallback.
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem aitem = playlist.getItem(pos);
							if (aitem != null) {
								audioCacheService.cancelDownload(aitem.uri);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track and log the same analytics event as
				// a row click.
				case 14:
				case 15:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77779");
					break;
				case 16:
					// Pause applies only when the service holds this list and pos is its current
					// track. Auto-play is switched off before the PAUSE action is sent.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop has the same conditions as pause and sends the STOP action.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Reset stops playback when pos is the current track of this list. In
						// either case it zeroes the cached progress if the cache service is bound.
						// The changed flag only decides whether the rows redraw.
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							// Not the current track: just clear its cached progress
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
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
				case 19:
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(pos);
						if (aitem != null) {
							// Deleting a cached file goes through a DELETE intent when the cache
							// service is not bound.
							if (audioCacheService == null) {
								Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", aitem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(aitem.uri);
							}
						}
					}
					break;
				// Unknown groups go to super; every handled group returns true even when its
				// checks skipped the action.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * This method is called when the activity is created for the first time or 
	 * when it is returning from a previous incarnation.
	 * 
	 * @param savedInstanceState object containing UI information
	 */	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the controls stub is inflated before its buttons are looked up, and
		// the RecyclerView is configured before the playlist can reach refreshAdapter.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77779_activity_title);
		// The music controls are a ViewStub filled with the radio_controls layout; if inflation
		// yields no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View layoutView = stub.inflate();
			if (layoutView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The transport buttons live in the inflated controls, so they are found only after the
		// stub has been inflated.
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
		// The recycler is cast without a null check; the rest of the class assumes it exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = AppUtils.getAppNameResId(this);
		}
		
		boolean refreshComplete = false;
		
		// A restored pendingItem means an info fetch was in progress. Setting refreshComplete then
		// makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				refreshComplete = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is read only when there is no saved state, so recreation does not
			// replay the requested track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		/*
		 * Try to load saved playlist or expand a new one.
		 */
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// If the manager is already loading, no new request is sent; its broadcast will arrive at
		// PlaylistManagerReceiver. The expandable flag is computed only on a fresh start, because
		// the bundle carries it otherwise.
		if (Radio77779_PlaylistManager.isLoading(this)) {
			// PlaylistManager is working
			if (savedInstanceState == null) {
				// Capture wheter this playlist is expandable
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77779_track_types, R.array.Radio77779_track_files);
				needRefresh = playlistIsExpandable;
			}
			// An expansion already running shows the refresh progress now, or as soon as the menu
			// exists.
			if (Radio77779_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Capture wheter this playlist is expandable
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77779_track_types, R.array.Radio77779_track_files);
			// An expandable list is loaded from the JSON file through the manager. The reply is
			// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
			if (playlistIsExpandable) {
				needRefresh = true;
				// Load the playlist from private storage
				long maxAgeMs = 0L;
				// The max age is 86400000 ms, which is 24 hours, unless the info dialog is showing
				// or an info fetch was pending, in which case it is 0.
				if (!showingTrackInfo && !refreshComplete) {
					maxAgeMs = 86400000L;
				}
				loadPlaylist(maxAgeMs);
			} else {
				// If we can't load a playlist, build one from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio77779/radio_playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio77779_track_files, R.array.Radio77779_track_titles, R.array.Radio77779_track_descriptions, R.array.Radio77779_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// Get the current display rotation
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 means no swatch colour yet, so applyThemeColor takes the colour from the toolbar
		// theme.
		applyThemeColor(-1);
		
	}
	
	/**
	 * Creates the track info dialog and the progress dialog shown while the
	 * track info is being fetched.
	 * 
	 * @param id dialog identifier
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			// The inflated view is kept in trackInfoView so prepareTrackInfoDialog can fill it and
			// onSaveInstanceState can read its scroll offset. OK and cancel both clear
			// showingTrackInfo.
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
						})
						.create();
				
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// This is an indeterminate spinner. Cancelling it cancels the running fetch,
				// clears pendingItem and removes the dialog, so nothing restarts the fetch on
				// recreation.
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Inflates the options menu and adjusts the share and refresh items.
	 * 
	 * @param menu the menu we're creating
	 * @return the result of the parent implementation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		
		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar with its own icon when visible, and removed from the
		// inflated menu when not.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {		
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove this - it may already be present
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the list can be refreshed. If expansion was requested
		// before the menu existed, its progress is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			// Remove this - it may already be present
			menu.removeItem(R.id.refresh);
		}
		// The menu goes to the superclass overload that takes the inflater, with true as its last
		// argument.
		boolean rv = super.onCreateOptionsMenu(inflater, menu, true);
		return rv;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	public void onDestroy() {
		// The info task is cancelled and the fetch state and service reference are dropped before
		// super tears the activity down.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * This method is called when the user selects a menu item
	 * 
	 * @param item	the menu item that was just chosen
	 * @return true if we have processed the menu item, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			String body = "";
			// While the service has a track, the text is 'listening to <now playing>', plus the
			// item's URI if it is remote. For example, a now-playing text "News" on a remote item
			// becomes the listening-to string for "News", a space, then the URI.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, title);
				}
				AudioItem aitem = audioService.getCurrentItem();
				if (aitem != null && aitem.isRemote()) {
					if (body.length() > 0) {
						body = body + " ";
					}
					body = body + aitem.uri;
				}
			} else {
				// Without a service track, the playlist's current item is described, but only when
				// the current index is not -1.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem aitem = playlist.getCurrentItem();
					body = describeNowPlaying(aitem);
				}
			}
			// If neither source gave text, the app name fills the listening-to string.
			if (body.length() == 0) {
				body = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {	
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		// The two shuffle items leave handled false, so super also receives them after the mode is
		// set.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh: 
			// The scroll position is saved before expandPlaylist replaces the list. The restore in
			// refreshAdapter can then return to the same row.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio77779");
			handled = true;
			break;
		case R.id.goto_current_track:
			// goto_current_track only shows the 'no current track' toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position and playback state are saved each time the activity is paused.
		saveListState();
		retainingInstance = false;
	}
	
	/**
	 * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
	 * TRACK_INFO_DIALOG.
	 */
	void prepareTrackInfoDialog() {
			// Nothing happens unless the dialog is flagged as showing and its view exists. The
			// title falls back to 'has no title'. Artist, album, year, Shoutcast and description
			// each show their heading, divider and text when non-empty, and are GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View curArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View curArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (curArtistHeading != null) {
						curArtistHeading.setVisibility(View.VISIBLE);
					}
					if (curArtistLine != null) {
						curArtistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (curArtistHeading != null) {
						curArtistHeading.setVisibility(View.GONE);
					}
					if (curArtistLine != null) {
						curArtistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View curAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View curAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (curAlbumHeading != null) {
						curAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (curAlbumLine != null) {
						curAlbumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (curAlbumHeading != null) {
						curAlbumHeading.setVisibility(View.GONE);
					}
					if (curAlbumLine != null) {
						curAlbumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View curYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View curYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (curYearHeading != null) {
						curYearHeading.setVisibility(View.VISIBLE);
					}
					if (curYearLine != null) {
						curYearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (curYearHeading != null) {
						curYearHeading.setVisibility(View.GONE);
					}
					if (curYearLine != null) {
						curYearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View curShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View curShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (curShoutcastHeading != null) {
						curShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (curShoutcastLine != null) {
						curShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (curShoutcastHeading != null) {
						curShoutcastHeading.setVisibility(View.GONE);
					}
					if (curShoutcastLine != null) {
						curShoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View curDescHeading = trackInfoView.findViewById(R.id.description_heading);
				View curDescLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (curDescHeading != null) {
						curDescHeading.setVisibility(View.VISIBLE);
					}
					if (curDescLine != null) {
						curDescLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new description text has
							// been laid out; scrolling earlier would be clamped to the old content
							// height.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (curDescHeading != null) {
						curDescHeading.setVisibility(View.GONE);
					}
					if (curDescLine != null) {
						curDescLine.setVisibility(View.GONE);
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
		
		// TRACK_INFO_DIALOG only fills its view. For the progress dialog, preparing it also starts
		// the matching fetch, so each showDialog(TRACK_INFO_PROGRESS_DIALOG) begins a new fetch
		// for pendingItem.
		if (id == TRACK_INFO_DIALOG) {
			prepareTrackInfoDialog();
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream runs StreamInfoTask for its URI unless that URI equals
				// lastBadHtml. In that case it shows the dialog at once with StreamInfo.unknown().
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.ResultListener streamListener = new Radio77779StreamInfoListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.unknown());
					return;
				}
				pendingItem = item;
				// Each result is passed to a new Radio77779TrackInfoCallback bound to this
				// activity and the captured item.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						new Radio77779TrackInfoCallback(Radio77779.this, item).onTrackInfo(info);
					}
				};
				// Assets are opened by path and read by AssetInfoTask. Any other item goes to
				// RemoteInfoTask with its URI.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					currentTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio77779/radio_playlist_7";
						// A non-empty folder is prefixed to the item's URI. For example, folder
						// "Radio77779/radio_playlist_7" and URI "a.mp3" open
						// "Radio77779/radio_playlist_7/a.mp3". Without a playlist, that same
						// folder is used.
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							// If the asset cannot be opened, the info dialog still appears,
							// showing the item's title and description only. The swap is posted so
							// it happens after onPrepareDialog returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				currentTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a cancelled fetch, the progress dialog is
			// removed on the next pass of the main loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						currentTask = null;
						pendingItem = null;
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rv = super.onPrepareOptionsMenu(menu);
		return rv;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was cancelled. Only a first result of
		// PERMISSION_GRANTED sets the sound, using the track saved in pendingTrackIndex.
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_STORAGE_FOR_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes handled by super.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// On restart, only expandable lists are refreshed. Status EXPANDED triggers a new
		// expansion, SAVED reloads with a 24 hour max age, and other statuses change nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio77779_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMs = 86400000L;
				loadPlaylist(maxAgeMs);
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
		// Set when the framework retains a non-configuration instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Called when Android wants to destroy the activity and needs to 
	 * preserve the current UI state. This can happen when the OS notices
	 * that the device orientation has changed.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is saved only while a fetch is under way; onCreate uses its presence to
		// re-run the fetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the live dialog just before saving, so a recreated
			// dialog reopens at the same place.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is read on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// The two flags keep repeated starts from binding twice. The START intent carries
		// STREAM_MUSIC as the player type.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent;
			intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBindRequested holds bindService's return value. A bind that fails is tried again on
		// the next start and is not unbound in onStop.
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77779.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired with starts.
		if (audioServiceReceiver == null) {
			// Register a broadcast receiver for audio service broadcasts
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio77779.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio77779.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio77779.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// This uses whatever service reference is held; on a first start it is null, and the UI is
		// filled in by onServiceConnected instead.
		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist, unbinds the audio service and unregisters
	 * the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved on every stop, unless the manager is already saving.
		if (playlistIsExpandable) {
			if (!Radio77779_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services are unbound here and bound again in onStart. The flags are reset so that
		// the next start binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}
		// Pending progress ticks are removed and the blinking stops with the time left visible, so
		// no view updates run while the activity is stopped.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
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
		// View references are dropped so setTrackTitle and the seek bar code look them up afresh
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// A toolbar colour of -1 means none. Otherwise it becomes the controls' background, and
		// the theme colour is applied to the control icons and text.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				int color = this.toolbarColor;
				controlsLayout.setBackgroundColor(color);
			}
		}
		applyThemeColor(themeColor);
	}
	
	@SuppressWarnings("EmptyMethod")
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Every view id looked up in this class, including the controls stub, comes from the
		// audio_main layout.
		setContentView(R.layout.audio_main);
	}
	
	// ###########################
	// ##### Audio UI stuff  #####
	// ###########################
	
	/**
	 * Build the share text describing a media item.
	 * 
	 * @param aitem	the media item to describe
	 * @return short string describing the item
	 */
	private String describeNowPlaying(AudioItem aitem) {
		// Examples: title "Song" alone gives "Song"; with album "A", artist "B" and year "1999" it
		// gives "Song (A, B, 1999)". The URI is appended when the item allows sharing it. Without
		// a title, the URI alone is used. A non-empty result is wrapped in the 'listening to'
		// string.
		String body = "";
		String v;
		if (aitem != null && (v = aitem.title) != null && v.length() > 0) {
			String trackTitle = v;
			String trackAlbum = "";
			String trackArtist = "";
			String trackYear = "";
			boolean hasAlbum = false;
			boolean hasArtist = false;
			boolean hasYear = false;
			if ((v = aitem.album) != null && v.length() > 0) {
				trackAlbum = v;
				hasAlbum = true;
			}
			if ((v = aitem.artist) != null && v.length() > 0) {
				trackArtist = v;
				hasArtist = true;
			}
			if ((v = aitem.year) != null && v.length() > 0) {
				trackYear = v;
				hasYear = true;
			}
			if (!hasAlbum && !hasArtist && !hasYear) {
				body = trackTitle;
			} else {
				body = trackTitle + " (";
				if (hasAlbum) {
					body += trackAlbum;
					if (hasArtist) {
						body += ", " + trackArtist;
					}
					if (hasYear) {
						body += ", " + trackYear;
					}
				} else if (hasArtist) {
					body += trackArtist;
					if (hasYear) {
						body += ", " + trackYear;
					}
				} else if (hasYear) {
					body += trackYear;
				}
				body += ")";
			}
			if (aitem.isRemote()) {
				if (body.length() > 0) {
					body += " ";
				}
				body += aitem.uri;
			}
		} else {
			if (aitem != null && (v = aitem.uri) != null && v.length() > 0) {
				body = aitem.uri;
			}
		}
		String message = body.length() > 0 ? getString(R.string.listening_to, body) : "";
		return message;
	}
	

	
	/**
	 * A null URI is never new. Any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean writeOk = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeOk = Settings.System.canWrite(this);
		}
		return writeOk;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * The kind and track are stored first because the answer can arrive later through
	 * onRequestPermissionsResult. With the permission already granted, the sound is set at once
	 * and the pending fields are cleared. Otherwise a rationale dialog or the system prompt
	 * follows.
	 */
	private void requestStoragePermissionFor(int permissionType, int trackIndex) {
		pendingPermissionRequest = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// The request code is read from pendingPermissionRequest at click time, so
						// onRequestPermissionsResult maps it back to the right sound type.
						case DialogInterface.BUTTON_POSITIVE:
							// Prompt the user once explanation has been shown
							ActivityCompat.requestPermissions(Radio77779.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
					
				};
				showPermissionDialog(message, listener, cancelListener);						
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
				// After the user answers, onRequestPermissionsResult will be
				// called that will finish the processing.
			}
		} else {	
			// We already have permission
			switch (permissionType) {
			case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_FOR_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package.
	 * onActivityResult then continues with the storage step. Cancel, back or the negative button
	 * drop the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionRequest = permissionType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Prompt the user once explanation has been shown
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			
		};
		showPermissionDialog(message, listener, cancelListener);						
	}
	
	private void showMessage(String message) {
		// Null or empty messages are ignored; otherwise the shared toast gets the new text and is
		// shown again.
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
	
	private void applyThemeColor(int swatchColor) {
		// -1 takes the text colour of the toolbar theme. If that theme attribute does not resolve,
		// currentColor keeps its previous value. tintColor is then derived as the theme's accent
		// against currentColor.
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context vibrantColor = ThemeUtils.getThemedContext(this, themeResId);
				int vibrantLight = ThemeUtils.getTextColor(vibrantColor);
				currentColor = vibrantLight;
			}
		} else {
			currentColor = swatchColor;
		}
		tintColor = currentColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context vibrantColor = ThemeUtils.getThemedContext(this, themeResId);
			tintColor = ThemeUtils.getAccentColor(vibrantColor, currentColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
		// recoloured with currentColor.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(currentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(currentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void hideRefreshAction() {
		// Collapsing the action view ends the progress display. Clearing the flag stops a later
		// onCreateOptionsMenu from showing it again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Plays the clicked track.
	 */
	@Override
	public void onItemClick(int pos) {
		// Negative positions are ignored; any other position plays through playTrack and logs a
		// play event.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77779");
	}
	
	private void loadPlaylist(long maxAgeMs) {
		// Asynchronous: the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMs
		// goes in the MAX_AGE_MILLISECS extra.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.LOAD", null, this, Radio77779_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77779_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		// The group id is the action code and the item id is the track position, matching the
		// switch in onContextItemSelected. An invalid position gives an empty menu. The ringtone
		// entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The fetch state is cleared straight away. The dialog swap is posted so it runs on the
		// main thread after the current callback. The info dialog is then shown from the top.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Radio77779.TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Radio77779.TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void clearTrackInfoDialog() {
		currentTask = null;
		pendingItem = null;
	}
	
	/** New trackInfo fields are shown from the top, as showTrackInfo does. */
	void refreshTrackInfoFields() {
		trackInfoScrollY = 0;
	}
	
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		// A null or unknown StreamInfo keeps the plain title and an empty Shoutcast text.
		// Otherwise, a song title "Tune" on item "Station" becomes "Station", two line separators,
		// then "Tune". The Shoutcast text lists online status, then current and unique listeners,
		// peak, maximum and bitrate, one per line.
		if (info != null && info != StreamInfo.unknown()) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A status of 0 is reported as offline and any other value as online.
			trackInfoShoutcast = 
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + 
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + 
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + 
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + 
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied here, so those rows are hidden. The
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument. The
		// separate cancel listener covers back presses and outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private SharedPreferences getActivityPrefs() {
		// A named private preferences file, separate from the getPreferences file that holds the
		// list position. It stores the REPEAT_MODE and PLAYLIST_MODE strings.
		SharedPreferences activityPrefs = this.getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
		return activityPrefs;
	}
	
	/**
	 * Returns the shuffle mode applied to new and reloaded playlists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored preference wins. Without one, the mode comes from the current playlist, then
		// the service, and finally SEQUENTIAL. valueOf throws if the stored string names no
		// ShuffleMode constant.
		Playlist.ShuffleMode smode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
			smode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
		}
		
		if (smode == null) {
			if (playlist != null) {
				smode = playlist.shuffleMode;
			} else if (audioService != null) {
				smode = audioService.getShuffleMode();
			} else {
				smode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return smode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// OFF is returned when no mode is stored; an unknown stored name makes valueOf throw.
		SharedPreferences prefs = getActivityPrefs();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}
	
	private void refreshAdapter() {
		// The adapter is created on the first call and only re-pointed at the new playlist
		// afterwards. The saved scroll position is then restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio77779);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListState();
		
		if (playlist != null && audioService != null) {
			// A requested track is played if the service is stopped, or paused on a different
			// list. For example, with autoPlayTrack 3 and a stopped service, track 3 plays. If the
			// service is playing or paused on this list, nothing is started, but the request is
			// still reset to -1.
			if (autoPlayTrack >= 0) {
				int trackIndex = autoPlayTrack;
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(trackIndex);
				} else if (audioService.isPaused()) {
					// Paused on another playlist: play the requested track
					if (!isPlaying) {
						playTrack(trackIndex);
					}
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track, track 0 plays on a fresh start under the same stopped
				// or paused-elsewhere rule. A non-fresh start returns before autoPlayOnStart is
				// cleared.
				if (!autoPlayOnStart) {
					return;
				}
				int trackIndex = 0;
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(trackIndex);
				} else if (audioService.isPaused()) {
					// Paused on another playlist: play the first track
					if (!isPlaying) {
						playTrack(trackIndex);
					}
				}
			}
			// Cleared only once both a playlist and a service exist, so whichever of this method
			// and onServiceConnected comes first acts on it.
			autoPlayOnStart = false;
		}
	}
	
	private void restoreListState() {
		// Reads the first visible row stored by saveListState and defaults to 0.
		SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
		if (activityPrefs != null) {
			int index = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as row 0. The playlist's playback
			// state and current index are stored too, and commit writes synchronously.
			int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPos == -1) {
				currentPos = 0;
			}
			SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when a service and a playlist exist and the service's playlist matches this
		// one; most UI updates are gated on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Hands a list to the service after carrying over the service's position. If the service's
	 * list is not equal to the activity's list, the position is copied only when it matches the
	 * new list. The service's index is used if it still points at the service's current item;
	 * otherwise that item is found in the new list by identity, then by URI. Example: the service
	 * plays X, now at row 5 of the new list, so the new list's index becomes 5.
	 */
	private void syncServicePlaylist(Playlist plist) {
		if (audioService != null && plist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(plist)) {
						// A service list that does not match is left alone; the new list is not
						// handed over.
						return;
					}
					int pos = current.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(current.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = plist.indexOf(item);
							if (pos == -1) {
								pos = plist.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (plist.isValidIndex(pos)) {
						plist.setCurrentIndex(pos);
					}
				}
				// The playback state is copied whenever the service already has a list, even when
				// the two lists are equal.
				plist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(plist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}
	
	private void expandPlaylist() {
		// Builds an empty playlist shell with folder, AUTOMATIC source, shuffle mode, repeat OFF
		// and the class name as id, and places it in the shared slot. The track arrays go to the
		// manager as resource ids. It is asked to save after expanding, and the refresh progress
		// starts.
		Intent mintent = new Intent("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77779_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio77779/radio_playlist_7";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio77779_PlaylistManager.setSharedPlaylist(expander.build());
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77779_track_files);
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77779_track_titles);
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77779_track_descriptions);
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77779_track_types);
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77779_playlist.json");
		mintent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mintent);
		showRefreshAction();
	}
	
	private void savePlaylist() {
		// The shared slot is set before the service starts, so the manager receives this exact
		// playlist to write.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77779.PlaylistManager.action.SAVE", null, this, Radio77779_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77779_playlist.json");
		Radio77779_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	private void setRepeatMode(Playlist.RepeatMode rmode, @SuppressWarnings("SameParameterValue") String description) {
		// The mode is applied to the service and the playlist and stored as REPEAT_MODE. A toast
		// appears only for a non-empty description; menu choices pass null.
		if (audioService != null) {
			audioService.setRepeatMode(rmode);
		}
		if (playlist != null) {
			playlist.repeatMode = rmode;
		}
		SharedPreferences activityPrefs = getActivityPrefs();
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rmode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showMessage(description);
		}
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode smode, @SuppressWarnings("SameParameterValue") String description) {
		// The service's playlist object is changed directly and the mode is stored as
		// PLAYLIST_MODE, which later lists also receive.
		if (playlist != null) {
			playlist.shuffleMode = smode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = smode;
		}
		SharedPreferences activityPrefs = getActivityPrefs();
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", smode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showMessage(description);
		}
	}
	
	private class AudioServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read from its reference. A
			// null result is tolerated by the checks below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service list that matches this one replaces the local instance, so both share
				// one object. An empty or missing service list is replaced by this list instead.
				// Auto-play is switched off in both cases.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Same playlist: use the service's instance
						playlist = servicePlaylist;
						// Don't want any track to auto start
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, give it ours.
					audioService.setPlaylist(playlist);
					// Don't want any track to auto start
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				// Idle means stopped, or paused on a different list. An explicit autoPlayTrack
				// takes priority over autoPlayOnStart, and both are cleared.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The audioService reference is kept, and onStop no
			// longer unbinds unless serviceBinding is set.
			serviceBound = false;
		}
	}

	private ServiceConnection audioServiceConnection = new AudioServiceConnection();
	
	private void updatePlaybackUi() {
		// Only acts for this playlist. The title is refreshed only when its view reference was
		// dropped, as playTrack and onStop do. A position of -1 shows 0:00. While playing, any
		// pending progress tick is removed before a new one is posted 1000 ms out, so only one
		// tick is queued.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private class AudioCacheServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is switched to audio_cache.dat, then loads Radio77779_cache.dat
			// when that file is available.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77779_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
		
	}

	private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Each tick applies blinkVisible to the time view and then flips it, so the text alternates
	 * between visible and invisible while paused.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Update the playback progress and restart the timer if the track is still
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the seek bar and time from the service, then reposts itself 1000 ms later
			// only while the service is playing. It reposts on the seek bar when there is one, or
			// on the time view otherwise. A position of -1 shows 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		boolean pauseButtonState = false;
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows. The stop button is not touched.
		pauseButtonState = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseButtonState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseButtonState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showRefreshAction() {
		// If the refresh item exists, its action view is expanded now. Otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private void setAsRingtone(int trackIndex, int ringType) {
		// The checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and telephony for a ringtone. Each failure shows a toast. On success,
		// SetRingtoneService gets the item, the playlist folder and the ringtone type.
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem aitem = null;
			if (playlist.isValidIndex(trackIndex)) {
				aitem = playlist.getItem(trackIndex);
			}
			if (aitem != null) {
				if (aitem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", aitem);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringType) {
		int textId;
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		switch (ringType) {
		case RingtoneManager.TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringType);
		}
		String typeName = getString(textId);
		return typeName;
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so onCreate can restore the
		// text later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Start playing a track from the playlist.
	 *
	 * @param pos playlist index of track to play
	 */
	private void playTrack(int pos) {
		// The playlist's current index moves before the item is read from the adapter, so the
		// index changes even when nothing plays. Playing needs an item at pos and a service
		// reference.
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", pos);
				startService(intent);
				// Dropping the title reference makes the next updatePlaybackUi set the title from
				// the service. If the service is not bound, it is bound again with the PLAY
				// intent, and the connection callback updates the UI.
				trackTitleView = null;
				if (!Radio77779.this.serviceBound) {
					Radio77779.this.serviceBinding = true;
					bindService(intent, Radio77779.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	private void setTimeText(String time) {
		// The time view is looked up on first use and after onStop has dropped the reference.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private static String getEventName() {
		// Gives "radio_event".
		String event = "Radio".toLowerCase() + "_event";
		return event;
	}
	
	/**
	 * Reconciles the cache service's records with this playlist and the files on disk, off the
	 * main thread. The activity field must be set before execution, since doInBackground reads
	 * everything through it. The result says whether any record changed.
	 */
	private final class CacheSyncTask extends AsyncTask {
		
		Radio77779 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Object doInBackground(Object[] context) {
			Playlist plist = activity.playlist;
			boolean updated = false;
			
			if (plist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkState.isStorageAvailable();
				boolean downloadingEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistIsLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is loaded, nowPlaying is AudioItem.empty(). activeTrack is
					// used only together with playlistIsLoaded, so it can never mark a track of
					// another list.
					AudioItem nowPlaying = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked before each item, so a cancel in onStop ends the
						// walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem aitem = activity.playlist.getItem(i);
						if (aitem != null) {
							String url = aitem.uri;
							boolean activeTrack = aitem.isSameAs(nowPlaying);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem citem = activity.audioCacheService.getCacheItem(url);
								if (citem.cached) {
									// A pinned entry is unpinned when its cached file is gone
									if (!(cachingEnabled && activity.isCachedFilePresent(citem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry is pinned if its file still exists, otherwise reset
									boolean downloadComplete = 
											cachingEnabled && activity.isCachedFilePresent(citem.fileName);
									if (downloadComplete) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = citem.state;
								// With downloads allowed, a queued downloadable item that is not a
								// live stream starts its default download. This does not count as
								// an update.
								if (downloadingEnabled && status == CacheItem.CacheState.QUEUED) {
									if (aitem.isDownloadable() && !aitem.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(aitem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || 
										status == CacheItem.CacheState.STREAMING) {
									// A record left as PLAYING or STREAMING for a track that is
									// not current is set back to STOPPED.
									if (!playlistIsLoaded || !activeTrack) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's record takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (playlistIsLoaded && activeTrack) {
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								} else {
									status = null;
								}
								if (status != null) {
									activity.audioCacheService.setItemStatus(url, status);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run: pinned entries whose file is
					// gone are unpinned, and DOWNLOADED entries are pinned or reset to NONE.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem aitem = activity.playlist.getItem(i);
						if (aitem != null) {
							String url = aitem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem citem = activity.audioCacheService.getCacheItem(url);
								if (citem.cached) {
									boolean downloadComplete = 
											cachingEnabled && activity.isCachedFilePresent(citem.fileName);
									if (!downloadComplete) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloadComplete = 
											cachingEnabled && activity.isCachedFilePresent(citem.fileName);
									if (downloadComplete) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}
		
		@Override
		protected void onPostExecute(Object taskResults) {
			// The rows redraw only when a record changed and the task was not cancelled.
			Boolean updated = (Boolean) taskResults;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
}
