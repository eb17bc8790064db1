/*
 * Runs a screen that lists one radio playlist and controls playback of it through a bound
 * AudioService, with an AudioCacheService bound beside it for downloads and cached copies. The
 * playlist is built at once from resource arrays, or loaded and expanded by
 * Radio210761_PlaylistManager and delivered later through PlaylistManagerReceiver;
 * refreshPlaylistView then shows it and may start auto play. Playback commands go to the service
 * as intents, and the service's STATE_CHANGED, POSITION_CHANGED and text broadcasts update the
 * title, time, seek bar and buttons. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so each start is paired
 * with one stop. Sound settings, the track info lookup and auto play keep their requests in fields
 * across dialogs, permission results and service connection.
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
 * Acts as the click listener for the control buttons and as both item and context-menu listener
 * for the PlaylistAdapter, which refreshPlaylistView creates by passing this activity in three
 * roles.
 */
public class Radio210761 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/* Fields */

	// Color of the toolbar controls
	private int toolbarColor = 0xdfffffff;

	// Secondary toolbar color
	private int secondaryColor = 0xdfffffff;

	// Used for the default share text
	int appNameResId = -1;

	// recyclerview
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreate; playTrack, onClick, the context menu and the receivers call getAdapter on
	 * it directly, so they assume onCreate has already run.
	 */
	protected RecyclerView recyclerView;
	// true when configuration is changing
	private boolean configChanging = false;

	private static boolean enabled = true;

	// This is the playlist that all our work is done with
	private Playlist playlist;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;

	// Reachability checker
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	// Bound audio playback service
	private AudioService audioService;

	// AudioService binding
	private boolean serviceBound = false;

	// Used to get audio service binding notifications
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every later use checks audioService for null, so a binder whose reference yields
			// null leaves the activity acting as if no service were bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Title, time and buttons are refreshed as soon as the service can be queried;
			// updateNowPlayingUi does nothing unless the service is already on this playlist.
			updateNowPlayingUi();
			// A paused session on this same playlist starts the blinking time at once instead of
			// waiting for the next STATE_CHANGED broadcast.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is handed this activity's list. A service already on a matching
				// list has its instance adopted here and pushed to the adapter, so activity and
				// service then share one Playlist object and index changes on either side are seen
				// by both.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				} else {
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
				// Auto play only starts when it will not cut off other audio: the service is
				// stopped, or paused on a different list. Example: service paused on this same
				// list gives false, so reopening the screen keeps the paused track.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(servicePlaylist));
				// autoPlayTrack takes priority over autoPlayFirst, and each request is cleared
				// after this single attempt whether or not it played, so a later reconnect cannot
				// restart playback.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag drops here; audioService keeps its last reference until onDestroy, and
			// onStart binds again because serviceBound is false.
			serviceBound = false;
		}
	};

	// Local broadcast manager for our receivers
	private LocalBroadcastManager broadcastManager;

	// Receiver for messages from the audio service
	private AudioServiceReceiver audioReceiver;

	// Used to manage receiver to set ringtone
	private SetRingtoneReceiver ringtoneReceiver;

	// Audio cache service and helper
	private AudioCacheService cacheService;

	// Task to synchronize audio cache service with playlist
	private CacheSyncTask cacheTask;

	// True if audio cache service is bound
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;

	// True if there's a pending bind
	private boolean serviceBinding = false;

	// Used to bind to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is pointed at its working file, then asked to load this activity's
			// own cache file when one is present.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio210761_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private CacheSession cacheHelper;

	private boolean autoPlayFirst;

	private int autoPlayTrack = -1;

	// True to show the refresh action
	private boolean needRefreshAction;

	// True to display animated refresh item
	private boolean startProgressWhenReady;

	// True if the playlist can be expanded
	private boolean playlistExpandable;

	// True if user is shown track information
	boolean showingTrackInfo;

	// Handler for UI thread
	private final Handler handler = new Handler();

	// Dialog content views
	private View trackInfoView;

	// Track info dialog fields
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	volatile String lastBadHtml;

	// Current time view
	private TextView currentTimeView;

	// Blinker for paused track
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time view between visible and invisible; with a null time view
			// nothing changes, not even the phase.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	// Position updater for current track
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// While the service reports playing, the runnable reposts itself every 1000 ms, so the
			// chain ends by itself on pause or stop. The seek bar branch posts on the seek bar and
			// the other on currentTimeView, while onStop and updateNowPlayingUi remove it only
			// from currentTimeView.
			if (audioService != null) {
				// Update seek bar and current time
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 instead of being
					// formatted.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Type of playback engine to use
	private PlayerType playbackMode = PlayerType.STREAM;

	// Toast for showing status messages
	private Toast statusToast = null;

	// Options menu item to refresh the playlist
	private MenuItem refreshItem;

	// Context menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Track permission request code
	private int pendingPermissionRequest = -1;

	// Pending track index for ringtone, etc.
	private int pendingTrackIndex = -1;

	// Status text shown in the track title
	private String statusText;

	// Background color of the music controls
	private int swatchColor;

	// Display rotation at creation
	private int displayRotation = -1;

	// AudioItem being used for track info
	AudioItem pendingTrackItem;

	// AsyncTask for track info
	TrackInfoTask infoTask;

	// Track title view
	private TextView trackTitleView;

	// Play button
	private ImageButton playButton;

	// Pause button
	private ImageButton pauseButton;

	// Stop button
	private ImageButton stopButton;

	// Seek bar
	private SeekBar seekBar;

	/* Methods */

	// Format the currently playing track text
	private String formatTrackText(AudioItem track) {
		// Builds "title (album, artist, year)", leaving out empty parts and dropping the
		// parentheses when all three are empty. Example: title Song, no album, artist Band, year
		// 1999 gives Song (Band, 1999); with only a year it gives Song (1999); with none it is
		// just Song.
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = track.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = track.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				} else {
					text = title;
				}
				// Remote items also show their URI after a space, so a shared text names the
				// stream address too.
				if (track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else {
				// Without a title the URI alone is used; a null or empty URI leaves the text
				// empty, which the caller treats as nothing to show.
				String filename = track.uri;
				if (filename != null && filename.length() > 0) {
					text = track.uri;
				}
			}
		}
		// Empty text, as for a null track, gives an empty result.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Set the current seek position
	private void setCurrentTimeText(String text) {
		// The time view is looked up on first use and cached, because onStop clears other view
		// fields and the controls are inflated from a stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Handle a click on a list item
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored so playTrack only ever receives a position from a real
		// row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio210761");
	}

	// Handle context menu items
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// See if it's an item we've created
		int trackNum = item.getItemId();
		// Menu items not built by onCreateContextMenu carry -1 and go to the superclass.
		if (trackNum == -1) {
			return super.onContextItemSelected(item);
		}

		// Process the selected item
		int group = item.getGroupId();
		// Group ids are the same numbers onCreateContextMenu uses, and the item id carries the
		// track position, so every case reads the track from trackNum.
		switch (group) {
		case 1:  // Ringtone
			if (ringtoneEnabled) {
				// Groups 1 to 3 need two grants in turn: system settings write access first
				// (requestWriteSettings, answered in onActivityResult with code 50), then storage
				// access inside setSoundWithPermission. The group number doubles as the sound type
				// and as the permission request code.
				if (canWriteSettings()) {
					setSoundWithPermission(1, trackNum);
				} else {
					requestWriteSettings(1, trackNum);
				}
			}
			break;

		case 2:  // Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, trackNum);
				} else {
					requestWriteSettings(2, trackNum);
				}
			}
			break;

		case 3:  // Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, trackNum);
				} else {
					requestWriteSettings(3, trackNum);
				}
			}
			break;

		case 4:  // Share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						// An empty text, for example an item with no title and no URI, falls back
						// to the listening_to string with the app name.
						String text = formatTrackText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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

		case 14:  // Play track
		case 15:
			playTrack(trackNum);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio210761");
			break;

		case 16:  // Pause track
			// Pause, stop and restart act only when the service is on this playlist and the chosen
			// row is its current track; otherwise the item is still reported as handled with no
			// effect.
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackNum);
				if (isCurrent) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					// Commands go through startService against the service's own class, not
					// through the binding, so they reach the service by its intent actions.
					Intent intent = new Intent(audioService.getPauseAction(), null,
												this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:  // Stop track
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(trackNum));
				if (isCurrent) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
												this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18:  // Restart track
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackNum);
				if (isCurrent) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					// For the current track, playback stops and the stored progress for its URI is
					// reset to 0. For any other track only the progress is reset, which needs the
					// cache service; without it nothing changes and the list is not redrawn.
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackNum), 0);
					}
					isCurrent = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(trackNum), 0);
					isCurrent = true;
				} else {
					isCurrent = false;
				}
				if (isCurrent) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 12:  // Download track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNum);
				// Live streams and items that are not downloadable are skipped. Without a bound
				// cache service the download is started by intent, so it still runs before binding
				// has completed.
				if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
					if (cacheService == null) {
						Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadDefault(audioItem.uri);
					}
				}
			}
			break;

		case 13:  // Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(trackNum);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 11:  // Download and play track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNum);
				if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
					// Two request codes are taken from RequestCodes.next, so the play
					// PendingIntent and the playlist-load PendingIntent stay distinct and neither
					// replaces the other.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
							this, AudioService.class);
					cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackNum);
					cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					if (currentPlaylist != null) {
						cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
							Radio210761_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
					}
					// Besides the track index, player type STREAM_MUSIC and the playlist id, the play request
					// carries a pending intent that loads "Radio210761_playlist.json" through the
					// playlist manager.
					Intent managerIntent = Radio210761_PlaylistManager.createLoadIntent(this, "Radio210761_playlist.json");
					cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
					        PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
					// The play request reaches the cache service either directly with the bound
					// service or in the AUTOPLAY_INTENT extra with AUTOPLAY true; both paths carry
					// the same PendingIntent and log the same analytics event.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
						} else {
							cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio210761");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 19:  // Delete track from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackNum);
				if (audioItem != null) {
					// Deleting by intent covers the time before the cache service is bound, the
					// same way downloads do above.
					if (cacheService == null) {
						Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		case 6:  // Track info
			/*
			 * Get track info
			 */
			if (playlist != null) {
				// The item is stored for onPrepareDialog, which starts the lookup when dialog 3,
				// the wait spinner, is shown; the result later opens dialog 2 with the details.
				final AudioItem audioItem = playlist.getItem(trackNum);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	// Populate a context menu
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position adds nothing, so no menu entries appear. Track info is offered only
		// when the item exists, and the ringtone entry also requires a phone, the same check
		// setRingtoneFromItem applies.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Create the playlist from a template
	private void expandPlaylist() {
		// The manager is handed an empty placeholder with folder, shuffle, repeat and id already
		// set, publishes it through its static current playlist, and fills it from the four
		// resource arrays before saving it to the JSON file. The result arrives as
		// PLAYLIST_EXPANDED, where the receiver replaces repeat and shuffle with the stored modes
		// and hides the refresh indicator this method starts.
		Intent intent = new Intent(
				"net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio210761_PlaylistManager.class);

		// Create the placeholder for the expanded playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio210761/radio_playlist_91";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, the same value the direct build in onCreate uses, so
		// lists made either way carry one id.
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio210761_PlaylistManager.setCurrentPlaylist(playlist);

		// Let the service expand it
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio210761_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio210761_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio210761_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio210761_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210761_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	// Event name
	private static String getEventName() {
		// Lower-casing "Radio" and appending the suffix gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	// Configure the screen contents
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio210761_activity_title);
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
		// The checker is static, so every instance of this activity shares it.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Set up the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio210761_activity_title);

		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; setInflatedId with NO_ID keeps
		// whatever id the inflated root declares, and an inflation that yields nothing hides the
		// stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are found once and reused; updatePlayPauseButtons repeats the same lazy lookup
		// in case it runs before these lines.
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

		// Set up the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Restore the saved state
		boolean trackInfoPending;
		// A parcelled pendingTrackItem means a lookup was running when the state was saved; it
		// counts as pending track info, so the playlist load below passes a max age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check for auto play
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
			// play the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: plain launch gives true; launch with fromNotification gives false; recreation
		// from saved state gives false.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// Load or create the playlist
		if (!Radio210761_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio210761_track_types,
					R.array.Radio210761_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio210761/radio_playlist_91";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio210761_track_files,
						R.array.Radio210761_track_titles,
						R.array.Radio210761_track_descriptions,
						R.array.Radio210761_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy the list arrives later through PlaylistManagerReceiver; a
			// fresh start computes the expandable flags here, whereas a restored state keeps the
			// saved ones.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio210761_track_types, R.array.Radio210761_track_files);
			}
			if (Radio210761_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set the audio output stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is only recorded here when a default display exists; otherwise it stays -1.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarTheme for the theme's text color until onToolbarSwatchReady supplies
		// an extracted one.
		applyToolbarTheme(-1);
	}

	// Handle a returned activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:  // Settings permission request
			if (canWriteSettings()) {
				// Both pending values come from requestWriteSettings; once settings can be
				// written, the request continues to the storage permission step. If access was not
				// granted, the pending request is dropped.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		// Pass results to superclass
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle the back button
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle a button click
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				final Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The service is given this list first and then told to start at the list's
				// current index, or 0 with no list; with no service the click does nothing.
				playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio210761");
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		} else if (id == R.id.prev) {
			// When the service plays this list it moves the track itself; otherwise only the local
			// playlist cursor moves and the list redraws, so the next play starts from the new
			// index.
			if (isPlayingThisPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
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
			return;
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Anything other than SEQUENTIAL counts as shuffled, so the toggle turns it back to
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
			// or repeat mode counts as OFF, so the first press gives ONE_TRACK.
			Playlist.RepeatMode current = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (current) {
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

	// Create dialog boxes
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 inflates trackInfoView, which prepareTrackInfoDialog fills before each show;
		// closing it by OK or cancel clears showingTrackInfo so it is not restored after
		// recreation.
		case 2:  // Track info
			LayoutInflater li = LayoutInflater.from(Radio210761.this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(Radio210761.this)
					.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											showingTrackInfo = false;
										}
									})
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													showingTrackInfo = false;
												}
											});
			Dialog infoDialog = builder.create();
			dialog = infoDialog;
			return dialog;

		case 3:  // Getting track info
			// Dialog 3 is the spinner shown while infoTask runs. Cancelling it cancels the task,
			// drops the pending item and removes the dialog, but only when a task exists.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			return dialog;

		default:
			dialog = super.onCreateDialog(id);
			return dialog;
		}
	}

	// Create the options menu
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
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept for showRefreshItem. If the indicator was asked for before the
		// menu existed, startProgressWhenReady was set instead, and it is started here now the
		// item is available.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean register = true;
		// The superclass finishes building the menu, passed a register flag that is always true
		// here.
		return super.onCreateOptionsMenu(inflater, menu, register);
	}

	// Load delayed ads
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	// Release the track info task and service
	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result does not open a dialog on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Handle menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
		case R.id.share:
			/*
			 * Share track name
			 */
			String text = "";
			// The service's now-playing text is preferred unless it is the no_track string; remote
			// items add their URI. Without a service track, the playlist's current item is
			// formatted; an empty result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, name);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					int pos = playlist.getCurrentIndex();
					if (pos != -1) {
						text = formatTrackText(playlist.getCurrentItem());
					}
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;

		// Shuffle items update the mode and still return false, so the superclass also receives
		// them.
		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			handled = false;
			break;

		// Repeat items are only handled when a playlist exists; otherwise they go on to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
			} else {
				handled = false;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved first, so restoreListScroll in refreshPlaylistView puts
			// the list back once the expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio210761");
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case R.id.goto_current_track:
			// This item only shows a toast that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}
		if (handled) {
			return true;
		}
		boolean result = super.onOptionsItemSelected(item);
		return result;
	}

	// Get the current Playlist mode
	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence is the saved preference, then this playlist's mode, then the service's, then
		// SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// A missing preference gives OFF; a stored name must be a RepeatMode constant or valueOf
		// throws.
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	// Set the RecyclerView list position
	private void restoreListScroll() {
		// Reads the activity's own preferences file, written by saveListState, and scrolls to the
		// stored first row, 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
	}

	// Save the RecyclerView list position
	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Pause when the Activity is not in front
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		// Reset here and set in onRetainCustomNonConfigurationInstance, so it is true only between
		// a configuration-change retain and the next pause.
		configChanging = false;
	}

	// Fills the track info dialog from the trackInfo fields; the track info pieces call it before
	// showDialog(2), and onPrepareDialog does it for that dialog.
	void prepareTrackInfoDialog() {
			// Nothing happens unless the dialog is marked as showing and its view has been
			// inflated by onCreateDialog. The title falls back to the track_has_no_title string,
			// and each other section's heading, line and text are hidden together when its field
			// is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				// Fill in title text
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Hide or display track artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Hide or display album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Hide or display year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Hide or display track shoutcast data
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Hide or display track description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out; scrolling at once could be clamped to the old height.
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
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
	}

	// Prepare the dialog box before showing it
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 3 starts the lookup each time it is shown: live streams query stream info, assets
		// are read through an AssetFileDescriptor, other local items by URI. Every path ends in
		// showTrackInfo or the dialog callback, or removes the spinner.
		if (id == 2) {
			prepareTrackInfoDialog();
		} else if (id == 3) {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// Show track information for online stream
					if (isNewBadHtml(track.uri)) {
						// Use a separate thread to get the information
						pendingTrackItem = track;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// A null or unknown result records this URI, so the next request
								// for the same stream skips the network.
								if (info == null || info == StreamInfo.unknown()) {
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, info);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(track.uri);
					} else {
						StreamInfo info = StreamInfo.unknown();
						showTrackInfo(track, info);
					}
				} else {
					// Show track information for local file
					pendingTrackItem = track;
					TrackInfoCallback listener = new Radio210761TrackInfoDialogCallback(this, track);
					if (track.isAsset()) {
						// Asynchronous extraction of track information
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String path = track.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// Radio210761/radio_playlist_91 and URI track.mp3 open
							// Radio210761/radio_playlist_91/track.mp3; an empty folder leaves the
							// URI unchanged.
							String dir = playlist != null ? playlist.folder : "Radio210761/radio_playlist_91";
							if (dir != null && !dir.equals("")) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Asynchronous extraction of track information
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// Handle menu preparation
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle changes for security permissions
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 are the sound types setSoundWithPermission used as request codes;
		// pendingTrackIndex still holds the track because the fields are cleared only after this
		// switch.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the ringtone
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the notification sound
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the alarm sound
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			// Pass on the the superclass
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared in every case, granted or denied, so an old request cannot
		// fire later.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	// Synchronize playlist on app restart
	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed on return: an EXPANDED status expands it again, a
		// SAVED status reloads it from the file with the 24-hour max age, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// Refresh the playlist
			PlaylistStatus status = Radio210761_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	// Restore instance state
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Preserve non-configuration data over changes
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save instance state
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Every key written here is read back in onCreate under the same name, including
		// LastBad7Html, so the two lists must change together.
		super.onSaveInstanceState(state);

		// Save dialog state
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's scroll is captured only while it is showing; otherwise the last
				// stored value is saved.
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	// Handle startup
	@Override
	public void onStart() {
		super.onStart();

		// Get the playback mode to use
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Launch and bind to the audio playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			int playerType = AudioManager.STREAM_MUSIC;
			audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", playerType);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBindRequested) {
			// The flag keeps the result of bindService, so a failed bind is attempted again on the
			// next start.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio210761.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive audio service broadcasts
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register to receive ringtone service broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register to receive playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update the Now Playing UI
		updateNowPlayingUi();
	}

	// Save the playlist, unbind and unregister when stopped
	@Override
	public void onStop() {
		super.onStop();

		// Save the current playlist
		if (playlistExpandable && !Radio210761_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache sync task is cancelled so it stops between tracks; its loop checks isCancelled
		// each time round.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio playback service
		if (serviceBound || serviceBinding) {
			// Any binding requested in onStart or playTrack is released.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			cacheService = null;
		}
		// The progress chain is removed and the blinker stopped with the time view left visible,
		// since the blinker may stop on its hidden phase.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Unregister the service broadcasts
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

		// We're done with the views
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	// Handle display of Toolbar
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int extractedRgb) {
		// A swatch of -1 leaves the controls' background as it is; any other value is kept and
		// painted on the controls.
		if (swatchRgb != -1) {
			// Save the color
			swatchColor = swatchRgb;

			// Color the background
			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null) {
				playControls.setBackgroundColor(swatchColor);
			}
		}

		// Adjust toolbar title and icon colors
		applyToolbarTheme(extractedRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Apply the toolbar color to toolbar-related controls
	private void applyToolbarTheme(int color) {
		// -1 means use the toolbar theme's text color, kept unchanged when the theme attribute
		// does not resolve; any other value is used directly. The accent color from the same theme
		// becomes secondaryColor, defaulting to the toolbar color.
		if (color == -1) {
			int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
			}
		} else {
			toolbarColor = color;
		}
		secondaryColor = toolbarColor;
		int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeID), toolbarColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarColor);
		}
		TextView currTime = (TextView) findViewById(R.id.time_current);
		if (currTime != null) {
			currTime.setTextColor(toolbarColor);
		}
		ImageView stopImg = (ImageView) findViewById(R.id.stop);
		if (stopImg != null) {
			stopImg.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Can we set the ringtone and user has allowed it?
	private boolean canWriteSettings() {
		// Before API 23 (Build.VERSION_CODES.M) there is no separate settings-write grant, so this
		// counts as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) :
					true;
	}

	// Set a sound once storage permission is granted, or ask for it
	private void setSoundWithPermission(int type, int trackIndex) {
		// The type and track are stored first so the rationale dialog and
		// onRequestPermissionsResult can finish the request; with storage already granted the
		// sound is set at once and the stored values are cleared.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		} else {
			// When a rationale is due, the user confirms before the system prompt; OK requests the
			// permission with the stored type as request code, while Cancel or dismissing clears
			// the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio210761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	// Request permission to set the ringtone
	private void requestWriteSettings(int type, int trackIndex) {
		// The stored type and track survive the trip to the system settings screen and are used
		// again in onActivityResult under request code 50.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package URI.
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						Radio210761.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Set the audio item as the ringtone or notification sound
	private void setRingtoneFromItem(int trackNum, int type) {
		// Storage must be mounted and the index valid. Live streams are refused with a toast
		// naming the sound type, and a ringtone needs a phone while notification and alarm sounds
		// do not; the item, folder and type then go to SetRingtoneService.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackNum)) {
					item = playlist.getItem(trackNum);
				}
				if (item != null) {
					// Don't allow setting the ringtone of live streams
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}

					// Only devices with a phone can set a ringtone
					if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent myIntent = new Intent(this, SetRingtoneService.class);
						myIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
						myIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						myIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
						startService(myIntent);
					} else {
						String text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	// Does the device have a cellular phone?
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
		// gives false.
		boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() !=
								TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	// Is external storage mounted?
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Get a text description of the sound type being set
	private String getSoundTypeName(int type) {
		int res;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;

		default:
			// Callers pass only the three RingtoneManager types, so any other value is a
			// programming error and throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(res);
	}

	// Display a dialog with OK and Cancel buttons
	private void showConfirmDialog(String text, DialogInterface.OnClickListener okLister,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel; callers tell them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(Radio210761.this)
				.setMessage(text)
						.setPositiveButton(android.R.string.ok, okLister)
								.setNegativeButton(android.R.string.cancel, okLister)
										.setOnCancelListener(cancelListener).create().show();
	}

	// Receive broadcasts from cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Show the track info dialog
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Allow garbage collection
		infoTask = null;
		// Task and item are cleared before posting, so a cancel on the spinner finds no task.
		pendingTrackItem = null;

		// Show track information on UI thread
		if (handler != null) {
			// The result may come from a task callback, so building and showing the dialog is
			// posted to the UI thread through handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					String title;
					if (info != null && info != StreamInfo.unknown()) {
						String sep = System.getProperty("line.separator");
						// The song title follows the item title after a blank line. Example: item
						// Station with song Tune gives Station, an empty line, then Tune; an empty
						// song title leaves just Station.
						title = info.getSongTitle().length() > 0 ? item.title + sep + sep +
									info.getSongTitle() : item.title;
						// Five lines: online if status is non-zero, otherwise offline, then
						// current and unique listeners, peak, maximum and bitrate, each from a
						// string resource.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					// Artist, album and year are blanked so prepareTrackInfoDialog hides those
					// sections for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio210761.this.showDialog(2);
				}
			});
		}
	}

	// Ends a finished lookup, as showTrackInfo does first; the track info pieces call it.
	void clearTrackInfo() {
		infoTask = null;
		pendingTrackItem = null;
	}

	// New track info is shown from the top, as showTrackInfo does; the track info pieces call it.
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// Set the playlist mode
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		// The mode is written into both the activity's and the service's playlist, which may be
		// one shared object, and saved as PLAYLIST_MODE for getPlaylistMode; a toast appears only
		// for a non-empty message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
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
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Set the repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service, the local playlist and the REPEAT_MODE preference are updated in turn;
		// getRepeatMode reads that preference when a playlist is loaded or expanded.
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
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Is this URL different from the last one without stream info?
	private boolean isNewBadHtml(String term) {
		// A null URI counts as not new, so no lookup starts for it.
		boolean isNew = (term != null && !term.equals(lastBadHtml));
		return isNew;
	}

	// Does the cached file exist?
	private boolean cachedFileExists(String fileName) {
		// Needs a bound cache service and a non-empty name; the path comes from the cache service
		// and is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Update the state of the play/pause buttons
	private void updatePlayPauseButtons(boolean reset) {
		// The pause button shows only when reset is true and the service is on this playlist;
		// every other case shows play. Callers pass the service's isPlaying or a fixed value from
		// the broadcast state.
		boolean isThisTrack = reset && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Set the track title
	private void setTrackTitle(String text) {
		// The text is kept in statusText so onSaveInstanceState can restore it, even when the view
		// cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Display a toast message
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	// Play the selected track
	private void playTrack(int trackNum) {
		// Update the playlist
		if (playlist != null) {
			// The index is set before the service is told, so the shared playlist already points
			// at the chosen track.
			playlist.setCurrentIndex(trackNum);
		}

		// Get the selected item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter at the same position; without an adapter, item or
		// service nothing is played, although the index change above remains.
		AudioItem audioItem = adapter != null ? adapter.getItem(trackNum) : null;
		if (audioItem != null && audioService != null) {
			/*
			 * A track was clicked
			 */

			// Give the audio service the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);

			// Pass requested track index in an intent
			final Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackNum);
			startService(playIntent);

			// Clearing the view makes updateNowPlayingUi set the new title from the service.
			trackTitleView = null;
			// If the service is not yet bound, binding with the play intent lets
			// onServiceConnected refresh the UI once it connects.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	// Synchronize cache states with the playlist
	final class CacheSyncTask extends AsyncTask {
		Radio210761 activity;

		// Runs on a background thread
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each item's cache record with the files on disk and, with a service, with
			// what it is playing; changed records whether any record moved, so onPostExecute
			// redraws only then.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean isCacheWiFiOnly = NetworkState.isStorageAvailable();
				boolean isDownloadWiFiOnly = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// isPlaying here means the service is on this list; other lists compare
					// against an empty item, so no row counts as current.
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem trackItem = isPlaying ? activity.audioService.getCurrentItem() :
											AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(trackItem);

							// Get the cache status of the item
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A record marked cached whose file is gone loses the flag, and
								// the flag also drops when the NetworkState.isStorageAvailable
								// result is false.
								if (cacheItem.cached) {
									// Check that the downloaded file still exists
									boolean isDownloaded = isCacheWiFiOnly && activity.cachedFileExists(cacheItem.fileName);
									if (!isDownloaded) {
										activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// It was previously downloaded, so check that it still exists
									boolean isDownloaded = isCacheWiFiOnly && activity.cachedFileExists(cacheItem.fileName);
									if (isDownloaded) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted when
								// NetworkState.isDownloadAllowed is true; rows left in PLAYING or
								// STREAMING that are not the service's current track are set to
								// STOPPED.
								if (isDownloadWiFiOnly && cacheState == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads
									if (item.isDownloadable() && !(item.type.isLiveStream())) {
										activity.cacheService.downloadDefault(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									// Item is no longer playing
									activity.cacheService.setItemStatus(
												fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Get the playing status of the item
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(
												fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(
												fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(
											fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service, so just check the downloaded files
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									// Check that the downloaded file still exists
									boolean isDownloaded = isCacheWiFiOnly && activity.cachedFileExists(cacheItem.fileName);
									if (!isDownloaded) {
										activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// It was previously downloaded, so check that it still exists
									boolean isDownloaded = isCacheWiFiOnly && activity.cachedFileExists(cacheItem.fileName);
									if (isDownloaded) {
										activity.cacheService.setItemFlag(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Tell UI thread whether to update the UI
			return Boolean.valueOf(changed);
		}

		// Runs on the UI thread
		@Override
		protected final void onPostExecute(Object result) {
			// The adapter redraws only for a finished task that changed something and while the
			// list still exists.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Runs on the UI thread after cancel()
		@Override
		protected final void onCancelled() {
		}
	}

	// Start the refresh indicator
	private void showRefreshItem() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and carried
		// out in onCreateOptionsMenu.
		boolean progressWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
		startProgressWhenReady = progressWhenReady;
	}

	// Stop the refresh indicator
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Save the current playlist
	private void savePlaylist() {
		// The playlist is handed over through the manager's static current playlist, then the
		// manager service writes it to the JSON file; PLAYLIST_SAVED is received but needs no
		// action.
		final Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.action.SAVE", null, this, Radio210761_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210761_playlist.json");
		Radio210761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Set the audio service playlist
	void setPlaylistInService(Playlist playlist) {
		// When the service's list differs from this.playlist and does not match the new one, the
		// service is left alone. Otherwise the service's current track is carried over, its
		// playback state is copied, and the new list is installed.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item there is the track it is
					// on; otherwise the current item is looked up in the new list by item, then by
					// URI. Example: service on index 4 but its current item sits at 2 in the new
					// list gives index 2; not found leaves -1 and the index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	// Load the playlist
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable saved
		// file is found, which triggers expansion.
		final Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.action.LOAD", null, this, Radio210761_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio210761_playlist.json");
		playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(playlistIntent);
	}

	// Handle service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Handle service broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts from other players
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and current time
				if (seekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				// Update the play/pause buttons and seek bar
				String playerState = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, because valueOf throws for
				// anything else.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
				case Preparing:
					// Media is being prepared
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Media has finished playing
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title, unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// Media is playing
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// Audio service is paused
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so their play and pause marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set the title text
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text that arrives while the service is
				// stopped and a title other than no_track is showing is blanked, the same way a
				// Stopped state does it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped &&
							 statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// Receive playlist broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was on the old list is worked out before this.playlist is
				// replaced, since afterwards the comparison would use the new list.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded list starts with the stored repeat and shuffle modes, and
				// is saved again straight away.
				Playlist playlist = Radio210761_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio210761.this.playlist = playlist;
					Radio210761.this.playlist.repeatMode = repeatMode;
					Radio210761.this.playlist.shuffleMode = shuffleMode;
					setPlaylistInService(Radio210761.this.playlist);
					refreshPlaylistView();
					// The loaded list is saved again at once, carrying the modes just applied.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(Radio210761.this.playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updateNowPlayingUi();

					// Put up "paused" indicator if necessary
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list the playlist is expanded from the resources, which
				// starts the refresh indicator.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio210761_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio210761.this.playlist = playlist;
					Radio210761.this.playlist.repeatMode = repeatMode;
					Radio210761.this.playlist.shuffleMode = shuffleMode;
					setPlaylistInService(Radio210761.this.playlist);
					refreshPlaylistView();
					// The expanded list is not saved here; the expand request already asked the
					// manager to save after expanding.
					if (isPlaying) {
						audioService.setPlaylist(Radio210761.this.playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				// Hide refresh indicator
				hideRefreshItem();
			} else if ("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev278432.app406510.Radio210761.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, stopping the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Show the playlist in the list
	private void refreshPlaylistView() {
		// The adapter is created once and later only given the new list, then the stored scroll
		// position is restored.
		if (recyclerView == null) {
			return;
		}

		// Populate the playlist adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio210761));
		} else {
			// Update the data set
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// Auto play a track if requested
		if (playlist != null && audioService != null) {
			// Auto play here follows the same rule as onServiceConnected: only a stopped service,
			// or one paused on another list, starts a track. Both paths need the service, so a
			// request waits for whichever of the two runs with a playlist and a service first.
			if (autoPlayTrack >= 0) {
				boolean playlistSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playlistSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistSame)) {
					playTrack(0);
				}
			} else {
				// With no auto play request pending, the method ends here.
				return;
			}
			autoPlayFirst = false;
		}
	}

	// Get our SharedPreferences object
	private SharedPreferences getPrefs() {
		// This is a named preference file, separate from the getPreferences() file that holds
		// list scroll and track state.
		String prefsName = "net.mivorio.dev278432.app406510.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs;
	}

	// Receive ringtone service broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	// Is audio service playing this playlist?
	private boolean isPlayingThisPlaylist() {
		// Each method that acts only on this screen's playback calls this; with no service or no
		// playlist it gives false.
		boolean thisList = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			thisList =  playlist.matches(servicePlaylist);
		}
		return thisList;
	}

	// Update the Now Playing views
	private void updateNowPlayingUi() {
		// Only a service playing this list updates the views; the title is set only when
		// trackTitleView was cleared, and the time from the service position, -1 showing 0:00.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				// Removing before posting keeps a single progress chain running, even when this
				// runs on every connection and broadcast.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}}
