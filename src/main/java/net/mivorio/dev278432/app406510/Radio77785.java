/*
 * Shows a playlist of radio tracks and streams, drives playback through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist is built at once from resource
 * arrays, or comes from the Radio77785_PlaylistManager service, which answers with local
 * broadcasts. AudioServiceReceiver and the progressUpdater runnable keep the control bar in step
 * with the player. Services and receivers are bound and registered in onStart and released in
 * onStop, so their fields can be null outside that span. Context menu groups lead to a track info
 * dialog, cache actions, sharing and a permission-gated ringtone flow.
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

public class Radio77785 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the player's state, returning Boolean.TRUE when any entry changed so onPostExecute
	 * redraws the list. The activity field must be set before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Owning activity; it is read from the worker thread, and the task reads its playlist,
		 * services and recyclerView through it.
		 */
		Radio77785 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false when the playlist or the cache service is missing, so the post-execute
			// step then does nothing.
			boolean dirty = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags are read once per pass, so a storage or network change during the
				// loop is only seen on the next run.
				boolean allowCaching = NetworkState.isStorageAvailable();
				boolean allowDownloading = NetworkState.isDownloadAllowed();
				int trackCount;

				if (activity.audioService != null) {

					// Items are compared with the service's current item only when the service is
					// playing this same playlist; otherwise an empty item is used, so isSameAs
					// never matches and no playback state is written.
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					trackCount = activity.playlist.size();
					dirty = false;
					for (int pos = 0; pos < trackCount; pos += 1) {
						// Checked once per item so that cancel(true) from onStop ends the pass at
						// the next item instead of finishing the whole list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null) {
							String url = item.uri;
							boolean matchesCurrent = item.isSameAs(currentItem);
							
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheEntry = activity.cacheService.getCacheItem(url);
								// A permanently cached entry keeps its flag only while caching is
								// possible and its file still exists; otherwise the flag is
								// cleared and the list marked changed.
								if (cacheEntry.cached) {
									// Permanent storage
									boolean fileExists = allowCaching && activity.isCachedFilePresent(cacheEntry.fileName);
									
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										dirty = true;
									}
								} else {
									// Temporary storage
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										// A finished temporary download is promoted to permanent
										// when its file is there, or reset to NONE when it is not;
										// either way the row must be redrawn.
										boolean fileExists = allowCaching && activity.isCachedFilePresent(cacheEntry.fileName);

										if (fileExists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										dirty = true;
									}
								}

								CacheItem.CacheState cacheState = cacheEntry.state;

								// A queued entry starts its default download only when downloading
								// is allowed and the item is a remote file, not a live stream.
								if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.downloadDefault(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Reset inappropriate cache states
									if (!(playingPlaylist && matchesCurrent)) {
										// An entry left in PLAYING or STREAMING for an item that
										// is not the one now playing from this playlist is set
										// back to STOPPED.
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							
							// For the current item the cache state is set from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused; in any
							// other player state the item is skipped without a state change.
							if (playingPlaylist && matchesCurrent) {
								CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.cacheService.setItemStatus(url, state);
								dirty = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file reconciliation runs; queued
					// downloads and playback states are left as they are.
					trackCount = activity.playlist.size();
					dirty = false;
					for (int pos = 0; pos < trackCount; pos += 1) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheEntry = activity.cacheService.getCacheItem(url);
								if (cacheEntry.cached) {
									// Permanent storage
									boolean fileExists = allowCaching && activity.isCachedFilePresent(cacheEntry.fileName);

									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										dirty = true;
									}
								} else {
									// Temporary storage
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = allowCaching && activity.isCachedFilePresent(cacheEntry.fileName);

										if (fileExists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										dirty = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Boxed so the raw AsyncTask hands it to onPostExecute as an Object.
			return Boolean.valueOf(dirty);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the pass was not cancelled and
		 * changed at least one entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean)result;
			if (!isCancelled() && b.booleanValue()) {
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
	 * Applies player broadcasts to the control bar and the list. Every broadcast is ignored while
	 * the service plays a different playlist, so another playlist's events never change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// We're no longer relevant!
				return;
			}
			
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is null or not one of the PlaybackState
				// names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state) {
				case Playing:
					// Playing: the time display is forced visible after the blinker stops, because
					// stopping it can leave the text in its hidden phase.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Preparing:
					if (audioService != null) {
						// Preparing: the title is taken from the service, and the seek bar and
						// time are reset to zero for the new track.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");				
					break;
				case Paused:
					updatePlayPauseButtons(false);

					// Blink the time display meter
					if (blinkTimer != null) {
						// Paused: the elapsed time blinks until a later state stops the blinker.
						blinkTimer.start();
					}
					break;
				case Stopped:
					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");				
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					// Stopped clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so the rows' play state indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0, which shows as the start of the track; the
					// time text is updated even when there is no seek bar.
					int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A non-empty text is
				// replaced with an empty title when the player is stopped and the title does not
				// already read no-track, so a stopped player shows no stale track name.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else  {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							msg = "";
						}
					}
				}
				setTrackTitle(msg);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line only when the broadcast carries a message.
				String msg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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

	/**
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a missing saved playlist triggers an expansion, and an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, because afterwards the
				// comparison would be made against the new playlist. A service with no playlist
				// also counts, so it receives the new one.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat and shuffle come from preferences and override whatever the loaded
				// playlist carried, so the user's last choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio77785_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced first, then the adapter shows the new
					// playlist, then the playlist is handed back to the manager for saving.
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					
					// Once the new playlist is in place, a paused player playing it restarts the
					// blinking time display.
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from resources;
				// the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist, without the save step, since the
				// expand request asks the manager to save after expanding.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio77785_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				// The refresh progress ends whether or not a new playlist was available.
				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error needs the refresh progress hidden.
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

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * navigated to.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared against the no-track string by the receiver.
	 */
	private String statusText;

	/*
	 * Playlist details
	 */	

	private AudioService audioService;
	/**
	 * Non-null only between registration in onStart and unregistration in onStop; the other
	 * receiver fields follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache connection is live; cacheBindRequested instead records that bindService
	 * succeeded and decides whether onStop must unbind.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask syncTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view when the state is saved
	 * and applied again after the dialog is filled.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched for the progress dialog; it is saved in the bundle so a
	 * restored activity still counts as fetching.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last stream whose info request reported an error. Later requests for the same URL
	 * show the dialog without fetching. Volatile because the error callback may run off the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is managed by the playlist manager service (loaded, expanded and
	 * saved by it) rather than built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not from a notification; whichever of playlist load and service
	 * connection completes second plays track 0 once and clears it.
	 */
	private boolean autoPlayOnLoad;
	private boolean configChanging;

	/*
	 * User interface elements
	 */
	
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePlaybackState and restoreScrollPosition can read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view shows progress; null until the menu exists and when the
	 * refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu shows the
	 * progress when it finds this set.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is shown; saved so the dialog's state survives recreation
	 * and so onCreate picks a zero max age.
	 */
	boolean showingTrackInfo;

	/*
	 * Playlist manager details
	 */

	private Playlist playlist;
	private CacheSession pendingDialog;
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves the app name resource used in share texts.
	 */
	int brandingId = -1;
	/**
	 * Ringtone request kept across the write-settings screen and the permission prompt: the action
	 * code (1, 2 or 3) and, in the next field, the track index; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Kept unless applyToolbarColors finds a toolbar theme or receives a swatch color.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives; onStop clears both so the next onStart binds exactly once.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread;
	 * background info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Current display rotation recorded in onCreate; -1 when no display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create;
	 * consumed once by onServiceConnected or refreshTrackList, whichever can play first.
	 */
	private int autoPlayTrackIndex = -1;
	
	// AudioService connection to binder and service
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the control bar, and reconciles playlists:
		// an empty service gets this playlist, a matching service playlist replaces the local one
		// so both share the same object.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Called before the checks below; it returns at once when the service is null or plays
			// another playlist.
			updatePlaybackUi();
			
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null || existingPlaylist.size() == 0) {
						// The service has nothing to play, so it receives this playlist with
						// autoplay turned off; playback starts only from the explicit autoplay
						// logic below.
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.matches(existingPlaylist)) {
							// The service's instance is adopted so its current index and state are
							// what the adapter shows.
							playlist = existingPlaylist;
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(existingPlaylist);
							}
						}
					}
					
					// && binds tighter than ||, so playback may start when the player is stopped,
					// or when it is paused on a different playlist; a player paused on this
					// playlist is left alone.
					boolean canAutoPlay = audioService.isStopped()
							|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
					// An explicit track index wins over plain autoplay. Both flags are cleared
					// whether or not playback started, so autoplay is attempted once per launch.
					if (autoPlayTrackIndex >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayOnLoad = false;
					} else if (autoPlayOnLoad) { 
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnLoad = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// AudioCacheService connection to binder and service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the shared cache data file first, then loads this activity's own cache file
			// when it exists.
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio77785_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The service reference stays; onStop is where cacheService is set to null.
			cacheBound = false;
			pendingDialog = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible; callers that stop the blinker
	 * set the view visible afterwards.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});

	/*
	 * Periodic update of timer display. Runs on main UI thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs on the UI thread and reschedules itself one second later only while the player is
		// playing, so pause or stop ends the updates. A position of -1 shows 0:00.
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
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
					// Posted on the view so it runs on the main thread; updatePlaybackUi removes
					// pending copies before posting to avoid several loops at once.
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
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77785_activity_title);
        
        // The stub is replaced by the radio control bar; NO_ID keeps the inflated root's own id
        // instead of overwriting it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
    		stub.setInflatedId(ViewStub.NO_ID);
    		View view = stub.inflate();
    		if (view == null) {
    			stub.setVisibility(View.GONE);
    		}
        }
				
		// Buttons are found once and are null-checked because the inflated layout might not
		// contain them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
            playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
            stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improves performance: changes in content do not affect layout size
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The adapter is attached later by refreshTrackList once a playlist is available.
		recyclerView.setLayoutManager(layoutManager);
        
		// Resolved only once; -1 marks it as not yet known.
		if (brandingId == -1) {
			brandingId = AppUtils.getAppNameResId(this);
		}

		boolean gettingTrackInfo;

		// Restore state from saved instance bundle
		if (savedInstanceState != null) {
			// A saved pendingItem also counts as fetching info, which changes the max age used for
			// loading below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is applied at once, before any broadcast from the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent i = getIntent();
		boolean fromNotification;
		if (i != null) {
			// Only a fresh launch reads the extra; after recreation the index stays -1 so a
			// rotation does not start playback again.
			autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		
		// Autoplay applies only to a fresh launch that did not come from a notification.
		this.autoPlayOnLoad = savedInstanceState == null && !fromNotification;
		
		// While the manager is still loading, no new request is sent; the result arrives through
		// the receiver registered in onStart.
		boolean isLoading = Radio77785_PlaylistManager.isLoading(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77785_track_types, R.array.Radio77785_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no info dialog
				// is showing or being prepared, and 0 otherwise.
				loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Non-expandable playlists are built at once from four parallel resource arrays;
				// the folder is also the prefix for asset paths when track info is read.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio77785/radio_playlist_46";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio77785_track_files,
						R.array.Radio77785_track_titles,
						R.array.Radio77785_track_descriptions,
						R.array.Radio77785_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				
				// The adapter is attached here; autoplay usually waits for onServiceConnected
				// since the service is rarely bound this early.
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a recreated activity keeps the expandable flag from the
			// bundle; only a fresh create works it out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77785_track_types, R.array.Radio77785_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio77785_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet, so this only records the request in
				// progressPending.
				showRefreshAction();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks for the toolbar theme's text color, since no swatch is known yet.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isParentReachable() {
    	return navigationHelper.isReachable(this, "material");
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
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
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled; unbinding has already happened in onStop.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			// The START intent both creates the service if needed and binds; the guard stops a
			// second bind while one is pending or live.
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// Holds bindService's result, so a failed bind is retried on the next start and onStop
			// only unbinds a bind that succeeded.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77785.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when their field is null; onStop unregisters
		// and clears them so each start registers exactly once.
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service connection arrives; onServiceConnected refreshes again.
		updatePlaybackUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only when a fetch is in progress; onCreate treats its presence as a fetch to
		// resume.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view, and only while the dialog
		// is showing.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stores the first visible row and the playlist's state so restoreScrollPosition can bring
		// the list back.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to an expandable playlist: an expanded status re-expands, a saved status
		// reloads with a one-day max age, any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77785_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable) {
			if (!Radio77785_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// The time text is set visible so it is not left in the blinker's hidden phase.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// serviceBinding is included because a bind requested but not yet connected still has to
		// be undone.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver= null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver= null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver= null;
		}

		// Cleared so they are looked up again on the next use, after a restart may have replaced
		// the views.
		trackTitleView = null;
		seekBar = null;

		// Any expansion progress is collapsed, and progressPending cleared, when leaving the
		// screen.
		hideRefreshAction();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77785_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

		// -1 means no swatch; the controls keep their background and only the text colors are
		// updated.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyToolbarColors(swatchTextColor);
	}

	/**
	 * Picks the control bar's text color, either the given swatch color or, for -1, the text color
	 * of the toolbar theme when it resolves, and tints the play, pause and stop icons and the
	 * title and time texts with it.
	 */
	private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
           	int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
       		if (toolbarThemeAttr != 0) {
       			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
       			this.toolbarTextColor = ThemeUtils.getTextColor(themedContext);
       		}
       	} else {
       		this.toolbarTextColor = swatchTextColor;
       	}
		
		// The accent starts as the text color and is replaced only when the toolbar theme
		// attribute resolves.
		this.toolbarAccentColor = this.toolbarTextColor;
       	int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
       	if (toolbarThemeAttr != 0) {
       		Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
       		this.toolbarAccentColor = ThemeUtils.getAccentColor(themedContext, toolbarTextColor);
       	}

       	ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.toolbarTextColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
        	timeCurrentView.setTextColor(this.toolbarTextColor);
        }
        
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is always shown as an action when present, otherwise removed from the
		// menu.
		if (shareMenuVisible) {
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

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
   		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
	 * dialog 2.
	 */
	void startHandlingVolumeKeysOnDialog() {
			// Each section's heading, divider and text are visible only when the matching field is
			// non-empty, and hidden with GONE otherwise so no empty rows take space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the no-title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				} else {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				} else {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						
						// The saved scroll offset is posted so it is applied after layout, once
						// the content height is known; it is only restored when a description is
						// shown.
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
				} else {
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
		// Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts the fetch
		// for pendingItem.
		switch (id) {
		case 2:
			startHandlingVolumeKeysOnDialog();
			break;
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams ask for stream info unless this URL's last request failed, in which
				// case the dialog opens with unknown stream info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onError(String url, int code) {
								// Remembering the URL makes the next request for this stream skip
								// the fetch.
								lastBadHtml = url;
							}

							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfoDialog(item, streamInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						this.pendingTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfoDialog(item, StreamInfo.unknown());
					}
				} else {
					this.pendingItem = item;
					// Called when the tag reader finishes; it clears the pending state and posts
					// the dialog switch to the UI thread, since the callback may run on another
					// thread.
					TrackInfoCallback metadataListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// A null trackInfo (tags not readable) leaves the title to the item's
							// and hides artist, album and year.
							final String title = (trackInfo != null) ? trackInfo.title : null;
							final String album = (trackInfo != null) ? trackInfo.album : null;
							final String artist = (trackInfo != null) ? trackInfo.artist : null;
							final String year = (trackInfo != null) ? trackInfo.year : null;
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty tag title falls back to the playlist item's
										// title; the empty shoutcast field hides that section.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						pendingTask = assetTask;
						try {
							String assetFile = item.uri;
							// Asset paths are prefixed with the playlist folder, for example
							// folder Radio77785/radio_playlist_46 and uri a.mp3 give
							// Radio77785/radio_playlist_46/a.mp3; an empty folder leaves the uri
							// unchanged.
							String assetFolder = playlist != null ? playlist.folder : "Radio77785/radio_playlist_46";
							if (assetFolder != null && ! "".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}

							// openFd throws IOException for a missing asset, which closes the
							// progress dialog with a toast instead of fetching.
							assetTask.execute(getAssets().openFd(assetFile));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.could_not_load_track_info));
									}});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
						pendingTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example when nothing was selected, the progress dialog
				// is closed with a toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
					        removeDialog(3);
							String msg = getString(R.string.could_not_load_track_info);
							showToast(msg);
						}});
				}
			}
			
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service receives this playlist and a play request for its current index,
					// or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
		    		audioService.playerType = AudioManager.STREAM_MUSIC;
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					
		            getEventName();
			        getActivityTitleForAnalytics();
		            Analytics.logEvent("Radio", "Play", "Radio77785");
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
				// When the service plays this playlist it moves tracks; otherwise only the local
				// index changes and the list is redrawn.
				if (isPlayingPlaylist()) {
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
						Toast.makeText(Radio77785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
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
						Toast.makeText(Radio77785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				switch (mode) {
				case SEQUENTIAL:
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
					break;
				case SHUFFLE:
				default:
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
					break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist (which may be the same
	 * object), then stores its enum name for getPlaylistMode to read back. The toast appears only
	 * for a non-empty message, so menu calls passing null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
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
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getPlaylistMode already sees the new
				// value.
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * The service is told through setRepeatMode; the name stored under REPEAT_MODE is read back by
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAppPreferences();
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.share) {
			String msg = "";
			
			// Sharing the service's track: the now-playing text unless it is the no-track string,
			// plus the URI for remote items, separated by one space.
			if (audioService != null && audioService.hasTrack()) {
				String listeningTo = audioService.getNowPlayingText();
				if (listeningTo != null && listeningTo.length() > 0) {
	        		if (! listeningTo.equals(getString(R.string.no_track))) {
	        			msg = getString(R.string.listening_to, listeningTo);
	        		}
	        	}
				AudioItem item1 = audioService.getCurrentItem();
	        	if (item1 != null && item1.isRemote()) {
	        		if (msg.length() > 0) {
	        			msg += " ";
	        		}
	        		msg += item1.uri;
	        	}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the playlist's current item is described instead.
				msg = getListeningToText(playlist.getCurrentItem()); 
			}

			// With nothing to describe, the app name is shared.
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, brandingId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
	        handled = true;
		} else if (id == R.id.refresh) {
			// The list position is saved before the playlist is rebuilt, so refreshTrackList can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();
            getEventName();
	        getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio77785");
            handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			// Always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
		}
		
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.LOAD", null, this, Radio77785_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77785_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.SAVE", null, this, Radio77785_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77785_playlist.json");
		// The playlist is handed over through the manager's static holder before the service
		// starts, so it is in place when the save request is handled.
		Radio77785_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Kept in a field so the dialog can be refilled in onPrepareDialog and its scroll
			// offset saved with the state.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear the flag, so a recreated activity does not reopen
					// the dialog.
					showingTrackInfo = false;
				}})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}})
				.create();
				break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog so a
					// later request builds a new one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
                        removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen (request code 50): with access granted the pending
		// ringtone request moves on to the storage permission, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionFor(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu groups for ringtone, notification sound
		// and alarm; pendingRingtoneType holds the track index.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Cleared after every result, granted or not, so no stale request is kept.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio77785");
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The item is then taken from the adapter, so with no adapter nothing plays even
			// though the index was moved.
			playlist.setCurrentIndex(position);
		}		

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
    			audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
	    		
	    		Intent intent = 
	    				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Cleared so updatePlaybackUi, which sets the title only when the view field is
				// null, takes the new track's text from the service.
				this.trackTitleView = null;

				// When not bound yet, the same play intent is used to bind; onServiceConnected
				// then refreshes the controls.
				if (!serviceBound) {
		    		serviceBinding = true;
		    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Group ids name the action and item ids carry the track position;
					// onContextItemSelected reads both back.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry also needs a phone radio; the other entries depend only on
				// their flags.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Validate input
		if (id == -1) {
			// Items with id -1 do not carry a position and go to the default handling.
			return super.onContextItemSelected(item);
		}

		// Handle the command
	    int groupId = item.getGroupId();

	    Intent intent = null;
	    
	    switch (groupId) {
	    // Group 6 stores the item and shows the progress dialog, whose preparation starts the info
	    // fetch.
	    case 6:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);				
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}

			break;
	    case 14:
	    case 15:
			playTrack(id);
	        
			getEventName();
	    	getActivityTitleForAnalytics();
	        Analytics.logEvent("Radio", "Play", "Radio77785");

	        break;
	        
	    case 16:
			if (audioService != null) {
				if (playlist != null && playlist.matches(audioService.getPlaylist())) {
					// Pause and stop (groups 16 and 17) act only when the item is the current
					// track of the playlist the service is playing.
					boolean pauseThisOne = playlist.isCurrentIndex(id);
					if (pauseThisOne) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
			}
	        
			break;
	    case 17:
			if (audioService != null) {
				if (playlist != null && playlist.matches(audioService.getPlaylist())) {
					boolean stopThisOne = playlist.isCurrentIndex(id);
					if (stopThisOne) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
			        	Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
			}
	        
			break;
	    case 12:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);				
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service the download request is sent as a service
					// intent and handling ends here.
					if (cacheService == null) {
						intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
					cacheService.downloadDefault(audioItem.uri);
				}
			}

	        break;
	    case 11:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);				
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Separate request codes from RequestCodes.next() keep the play and load
					// PendingIntents from replacing each other or earlier ones.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					// The play intent names the track index, playlist id, manager prefix, title
					// and a pending load intent, so the service can reload the playlist and play
					// the track once the download completes.
					Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

					if (playlist != null) {
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
					}

					String actionPrefix = Radio77785_PlaylistManager.getActionPrefix();
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
					if (title != null && ! title.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
					}

					Intent loadIntent = Radio77785_PlaylistManager.createLoadIntent(this, "Radio77785_playlist.json");
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPending != null) {
						// The cache service runs the play PendingIntent after the download,
						// whether reached directly or through a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, playPending);
						} else {
							intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playPending);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio77785");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}

	        break;
	    case 19:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);				
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
					cacheService.deleteCachedFile(audioItem.uri);
				}
			}

			break;
	    case 18:
	    	boolean mustRefresh = false;
			if (audioService != null && this.playlist != null) {
				// Resetting the current track of the playing playlist also stops playback; any
				// other track only has its stored progress set to 0 in the cache.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (cacheService != null) {
						cacheService.setItemProgress(this.playlist.getUri(id), 0);
					}

					mustRefresh = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(this.playlist.getUri(id), 0);
					mustRefresh = true;
				}

				if (mustRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

	        break;
	    case 13:
			if (this.playlist != null && cacheService != null) {
				AudioItem audioItem = this.playlist.getItem(id);				
				if (audioItem != null) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    cacheService.cancelDownload(audioItem.uri);
				}
			}
	        
			break;
	    case 1:
			if (ringtoneAllowed) {
				// Write-settings access comes first; requestStoragePermissionFor then checks
				// storage access and sets the sound.
				if (canWriteSettings()) {
					requestStoragePermissionFor(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}

			break;
	    case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionFor(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}

			break;
	    case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionFor(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}

			break;
	    case 4:
			if (shareAllowed) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						String listeningTo = getListeningToText(audioItem); 
						// An item that gives no text falls back to a message naming the app.
						String msg = listeningTo.length() > 0 ? 
								listeningTo 
								: getString(R.string.listening_to, AppUtils.getAppName(this, brandingId));
			
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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
	    default:
	    	return super.onContextItemSelected(item);
	    }

	    return true;
	}

	
	/**
	 * Stores the text even when the view is missing, so it can be saved and restored with the
	 * state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		// Found lazily because onStop and other paths clear the field.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and playing this playlist.
		if (audioService == null || ! isPlayingPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
		    // The title is refreshed only when the view field was cleared, for example by
		    // playTrack or onStop.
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
					// Any pending update is removed first so only one one-second loop runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only while playing this playlist; a service playing another
		// playlist shows the play button.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * True only for a non-null URL that differs from the last failed stream URL.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew = false;
		
		if (url != null) {
			if (url.equals(lastBadHtml)) {

			} else {
				isNew = true;
			}
		}
		
		return isNew;
	}

	/**
	 * Null or empty names count as missing; the path comes from the cache service.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Makes the service use the given playlist, keeping its current track and player state when it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist just takes the new one.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compared against the playlist field, which callers already set to newPlaylist;
				// when equal, the index is left as it is.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is kept, and the method returns without
					// handing the new one over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at the item playing, the item is
					// located in the new playlist, first as an item and then by URI; for example
					// an item at index 3 that moved to 5 gives index 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so the rows show the
				// right indicator.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}
	
	/**
	 * One listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dlg.show();		
	}
	
	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen with request code 50; declining or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestData) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = requestData;

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
					Radio77785.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:					
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}
	
	/**
	 * With storage permission already granted the sound is set at once; otherwise a rationale
	 * dialog may come first, and the request uses the action code so onRequestPermissionsResult
	 * maps it back.
	 */
	private void requestStoragePermissionFor(final int requestCode, final int requestData) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = requestData;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
		    		!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is read when the button is pressed, after being
							// set at the top of this method.
							ActivityCompat.requestPermissions(
									Radio77785.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:					
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:		
				setRingtone(requestData, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(requestData, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(requestData, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void setRingtone(int requestData, int ringtoneType) {
		// Get the track from the playlist
		AudioItem item = null;
		// Setting a sound needs mounted external storage and a valid track index.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(requestData)) {
					item  = playlist.getItem(requestData);
				}
				if (item != null) {
					// Live streams cannot become a sound; the toast names the requested type.
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio77785.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// are allowed without it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setIntent = new Intent(Radio77785.this, SetRingtoneService.class);
							setIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
							startService(setIntent);
						} else {
							Toast.makeText(Radio77785.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio77785.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio77785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio77785.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();				
		}
	}

	private boolean hasTelephony() {
		// Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE gives
		// false.
		boolean hasTelephony = true;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
					hasTelephony = false;
			}
		}
		
		return hasTelephony; 
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The toast is created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		// Only the three RingtoneManager types are mapped; any other value throws
		// IllegalArgumentException.
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case  RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(id);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

    void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
		// Clears the pending fetch, then posts the dialog switch to the UI thread, as the stream
		// callback may run on another thread.
		pendingTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				// Set app-specific track info fields
				if (streamInfo != null && streamInfo != StreamInfo.unknown()) {
					// With stream info the title becomes the item title, a blank line, then the
					// song title, like "Station" + separator + separator + "Song"; the shoutcast
					// block lists status, listeners, peak, maximum and bitrate on separate lines.
					String separator = System.getProperty("line.separator");
					trackInfoTitle = 
							streamInfo.getSongTitle().length() > 0 ? 
									item.title + separator + separator + streamInfo.getSongTitle() 
									: item.title;
					trackInfoShoutcast = 
							getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ separator 
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ separator 
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) 
							+ separator 
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) 
							+ separator 
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				
				// Empty strings hide the artist, album and year sections in the dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				isNewHtml(item.uri);
			}});
    }

	/** Ends a finished fetch: as showTrackInfoDialog does first. */
	void stopHandlingVolumeKeysOnDialog() {
		pendingTask = null;
		pendingItem = null;
	}

	/** New trackInfo fields are shown from the top, as showTrackInfoDialog does. */
	void maybeHackTrackInfo() {
		trackInfoScrollY = 0;
	}
    
    private void showRefreshAction() {
    	// Without a menu yet, the request is stored and onCreateOptionsMenu shows it.
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		progressPending = false;
    	} else { 
    		progressPending = true;
    	}
    }
    
    private void hideRefreshAction() {
       	if (refreshItem != null) {
       		MenuItemCompat.collapseActionView(refreshItem);
		}
       	progressPending = false;
    }
    
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77785_PlaylistManager.class);

		// A template playlist carrying folder, source, modes and id goes to the manager through
		// its static holder before the EXPAND request starts.
		Playlist.PlaylistExpander templateExpander = new Playlist.PlaylistExpander(this);
		templateExpander.folder = "Radio77785/radio_playlist_46";
		templateExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		templateExpander.shuffleMode = getPlaylistMode();
		templateExpander.repeatMode = Playlist.RepeatMode.OFF;
		templateExpander.id = getClass().getName();
		Radio77785_PlaylistManager.setCurrentPlaylist(templateExpander.build());
		
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77785_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77785_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77785_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77785_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77785_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}
	
	private void refreshTrackList() {
		// Update the track list
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once with this activity as both listeners; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
						this, 
						this, 
						playlist, 
						R.layout.audio_list_row_radio77785));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls to the row stored by savePlaybackState, or 0.
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// Same autoplay rule as onServiceConnected, so whichever of playlist and service is
			// ready second starts playback once; both flags are then cleared.
			if (this.autoPlayTrackIndex >= 0) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(this.autoPlayTrackIndex);
				}

				this.autoPlayTrackIndex = -1;
				this.autoPlayOnLoad = false;
			} else if (this.autoPlayOnLoad) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				this.autoPlayOnLoad = false;
			} 
		}
	}

	private SharedPreferences getAppPreferences() {
	    // Private preferences holding the shuffle and repeat modes as enum names.
	    return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		// A stored name wins; Enum.valueOf throws when it is not a ShuffleMode constant.
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		// Without a stored mode the local playlist's mode is used, then the service's, then
		// SEQUENTIAL.
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void restoreScrollPosition() {
		final String KEY_LIST_INDEX = "listIndex";

		// Activity-private preferences, separate from getAppPreferences; a missing index gives 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state name and current index are stored only when there is a
					// playlist.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

    private String getListeningToText(AudioItem item) {
    	String msg = "";    

        if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	        	String album = item.album;
	        	String artist = item.artist;
	        	String year = item.year;
	        	
	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasYear = year != null && year.length() > 0;
	        	
	        	// Details follow the title in brackets, joined by commas in the order album,
	        	// artist, year; for example title Song, album A and year 1999 give "Song (A,
	        	// 1999)".
	        	if (hasAlbum || hasArtist || hasYear) {
		        	title += " (";
		        	if (hasAlbum) {
		        		title += album;
		        		if (hasArtist) {
		        			title += ", " + artist;
			        		if (hasYear) {
			        			title += ", " + year;
			        		}
		        		} else {
			        		if (hasYear) {
			        			title += ", " + year;
			        		}
		        		}
		        	} else {
		        		if (hasArtist) {
		        			title += artist;
			        		if (hasYear) {
			        			title += ", " + year;
			        		}
		        		} else {
			        		if (hasYear) {
			        			title += year;
			        		}
		        		}
		        	}
		        	title += ")";
		        }
		        
		        // Remote items add a space and their URI after the title.
		        if (item.isRemote()) {
			        if (title.length() > 0) {
			        	title += " ";
			        }
			        title += item.uri;
	        	}
	        	
	        	msg = title;
	        } else {
	        	// Without a title the URI alone is used; without either the result stays empty.
	        	String streamUrl = item.uri;
	        	if (streamUrl != null && streamUrl.length() > 0) {
		        	msg = item.uri;
	        	} 
	        }
        }
        
		// Empty stays empty so callers can fall back; anything else is wrapped in the listening-to
		// string.
		return msg.length() == 0 ? "" : getString(R.string.listening_to, msg); 
    }

	private boolean canWriteSettings() {
		boolean allowed = true;					
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
		return allowed;
	}
 
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// OFF when nothing is stored; a stored name must be a RepeatMode constant or valueOf
		// throws.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}
}
