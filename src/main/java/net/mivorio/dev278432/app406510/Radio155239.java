/*
 * Runs a radio playlist screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and controls playback by binding to AudioService and sending it intents. Results
 * come back as local broadcasts from AudioService, SetRingtoneService and
 * Radio155239_PlaylistManager, which the inner receivers turn into title, time, seek bar and
 * button updates. Binding and receiver registration happen in onStart and are undone in onStop.
 * CacheSyncTask holds the logic that reconciles a bound AudioCacheService's records with the
 * playlist. Context-menu sound actions go through a settings-permission stage, then a
 * storage-permission stage, tracked by pendingRequestCode and pendingTrackIndex.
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
 * The activity is the click target for its own transport buttons and also the item-click and
 * context-menu listener for PlaylistAdapter, which is why updateAdapter passes this three times.
 */
public class Radio155239 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it about reachability under the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	/**
	 * Set once in onCreate from the default display's rotation; it stays -1 if no display is
	 * returned.
	 */
	private int lastRotation = -1;
	/**
	 * Set true when non-configuration state is requested and reset to false in onPause.
	 */
	private boolean retainedInstance;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
	 * non-null after onStop unbinds.
	 */
	private AudioService audioService;
	/**
	 * serviceStarted marks that a bind was requested, before the connection callback sets
	 * serviceBound; onStop unbinds when either is true, and playTrack binds again when
	 * serviceBound is false.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * This screen's playlist; it is compared with the service's list by matches, and after a bind
	 * it may be replaced by the service's own instance so both refer to one object.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be open; it is saved across rotation so the
	 * dialog can be filled again.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet filled; onCreate stores the result of AppUtils.getAppNameResId, which share
	 * text later passes to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Read from PodcastPreferences on each onStart; the intents sent to AudioService pass
	 * AudioManager.STREAM_MUSIC directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint, kept until applyToolbarColor computes one from the toolbar theme or the
	 * swatch callback.
	 */
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;
	/**
	 * These flags gate both the context-menu entries and their handlers; ringtone, notification
	 * and alarm start disabled, so only track info and share are offered unless they change.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Flipped on each Blinker tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; the
	 * track-info code posts dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, -1 when none; it is consumed once,
	 * in updateAdapter or when the service connects.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			// syncPlayerUi above has already filled title and time; a service paused on this
			// playlist stops the blinking time, one playing it starts the blinking.
			if ( audioService != null && isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				if ( blinkTimer != null )
					blinkTimer.stop();
			}
			else if ( blinkTimer != null && audioService != null && isPlayingThisPlaylist() && audioService.isPlaying() )
				blinkTimer.start();
			// If the service already holds a non-empty list matching ours, its instance is adopted
			// so index and state are shared; if it holds none or an empty one, ours is handed
			// over. A non-empty list that does not match is left alone.
			if ( playlist != null && audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList != null && serviceList.size() != 0 ) {
					if ( playlist.matches(serviceList) ) {
						playlist = serviceList;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( playlistAdapter != null )
							playlistAdapter.setPlaylist(serviceList);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				// An explicit row wins over the start-of-list flag. Playback starts only when the
				// service is stopped or paused on another playlist, and both requests are cleared
				// so a later reconnect does not start playback again.
				if ( autoPlayTrack >= 0 ) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if ( autoPlayOnStart ) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag changes; audioService keeps its reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Service reference from the cache binder; it is read by the context-menu download, cancel,
	 * reset and delete actions, which fall back to service intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Holds bindService's return value, so onStart binds once and onStop unbinds only a bind that
	 * was accepted.
	 */
	private boolean cacheBindRequested;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at its shared data file, then asks it to load this screen's
			// own cache file, Radio155239_cache.dat.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio155239_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters and nulls it, so a second onStart cannot register it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each run flips the current-time view between visible and invisible; where the view must end
	 * up shown, as in onStop, callers set it visible after stopping the Blinker.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() { @Override public final void run() {
		if ( timeCurrentView != null ) {
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
	});
	/**
	 * Polls the service position once a second: each run reposts itself with a 1000 ms delay only
	 * while isPlaying is true, so pausing or stopping ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public final void run() {
		if ( audioService != null ) {
			if ( seekBar != null ) {
				int seekPosition = audioService.getPosition();
				if ( seekPosition != -1 ) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					// -1 reaches the seek bar as well; ProgressBar clamps progress below its
					// minimum to that minimum.
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else {
				// Without a seek bar the loop runs on timeCurrentView's message queue; setTimeText
				// looks that view up if it is still null.
				int seekPosition = audioService.getPosition();
				if ( seekPosition != -1 )
					setTimeText(TimeFormatter.format(seekPosition));
				else
					setTimeText("0:00");
				if ( audioService.isPlaying() )
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	}
	};
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio155239.CacheSyncTask syncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; prepareTrackInfoDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// the following are needed to preserve track metadata across rotations
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is saved as a Parcelable and restored in onCreate,
	 * where a pending fetch also makes an expandable playlist load with a max age of 0. It is
	 * cleared when info is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, whether stream, asset or remote; cancelled by dialog 3's cancel
	 * listener and by onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isNewHtml treats a stream URI as new unless it equals this value; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastHtml;

	/**
	 * True when the resource arrays describe tracks Radio155239_PlaylistManager must expand; then
	 * the playlist arrives by broadcast instead of being built in onCreate, and onStop and
	 * onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; cleared once auto-play
	 * has been considered.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Builds the share line: the title plus a parenthesised, comma-separated list of whichever of
	 * artist, album and year are non-empty, then the URI for remote items; without a title the URI
	 * alone is used. For example title Song, artist A, no album and year 1999 give Song (A, 1999).
	 * A null item, or one with neither title nor URI, passes an empty string into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum )
							details = details + ", " + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					else if ( hasAlbum ) {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					else if ( hasYear ) {
						details = details + year;
					}
					title = details + ")";
				}
				if ( item.isRemote() ) {
					// title is non-empty here, so a space always separates it from the URI.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String path = item.uri;
				if ( path != null && path.length() > 0 )
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Storage-permission stage of the sound chain: it records the request code (1 ringtone, 2
	 * notification, 3 alarm) and the row, then applies the sound at once if write access to
	 * external storage is granted, or asks for it using the same code so
	 * onRequestPermissionsResult can pick the sound type.
	 */
	private void setTrackAfterPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if ( ContextCompat.checkSelfPermission(
			this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
				// When a rationale is wanted the dialog explains first; OK requests the permission
				// with the stored code, while Cancel or back clear the pending pair so no later
				// result acts on a stale row.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							boolean positive;
							switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									positive = true;
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									positive = false;
									break;
							}
							if ( positive )
								ActivityCompat.requestPermissions(Radio155239
									.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							else {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}}, new DialogInterface.OnCancelListener() {@Override public final void
					onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			// Codes other than 1 to 3 apply nothing but still clear the pending pair.
			switch ( requestCode ) {
				case 1:
					setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service holds a playlist
	 * matching this screen's; broadcasts about any other playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() )
				return;
			if ( "net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the service has to send
				// a valid PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch ( playbackState ) {
					// While preparing, the title comes from the service, the pause button replaces
					// play, and the time blinks from 0:00 until Playing arrives.
					case Preparing:
						if ( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if ( blinkTimer != null && timeCurrentView != null ) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ( seekBar != null )
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop nulls it. The title is
					// blanked unless it already shows no_track, so a stopped player keeps the
					// no-track text but drops a track name.
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if ( blinkTimer != null && timeCurrentView != null ) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
							setTrackTitle("");
						break;
					// syncPlayerUi restarts the once-a-second progress loop, which ended when
					// playback last stopped or paused.
					case Playing:
						syncPlayerUi();
						updatePlayButtons(true);
						if ( blinkTimer != null && timeCurrentView != null ) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopping the blinker leaves the time view at whatever visibility it had at
					// that tick.
					case Paused:
						updatePlayButtons(false);
						if ( blinkTimer != null )
							blinkTimer.stop();
						break;
					default:
						break;
				}
				// Every state change redraws the list so each row can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action) ) {
				// A missing position extra counts as 0.
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ( "net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Empty text becomes no_track; when the service is stopped and the title shows
				// something other than no_track, the title is blanked instead of showing the new
				// text.
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if ( text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				}
				else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						text = "";
				}
				setTrackTitle(text);
			}
			else if ( !"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action) &&
				"net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action) ) {
				// TRACK_CHANGED is excluded before this branch, so only ERROR reaches here; a
				// missing message leaves the title unchanged.
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if ( text != null )
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Receives results from Radio155239_PlaylistManager, which hands over the playlist through its
	 * static current-playlist slot rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateServicePlaylist is computed before playlist is replaced, so it says whether
			// the service had no list or this screen's old one. The saved repeat and shuffle modes
			// are reapplied to the loaded list, which is then pushed to the service, shown, and
			// saved back.
			if ( "net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean updateServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService
						.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio155239_PlaylistManager.getCurrentPlaylist();
				if ( newList != null ) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					savePlaylist();
					if ( updateServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					syncPlayerUi();
					// As on connect, a service paused on this playlist stops the blinking time.
					if ( audioService != null && isPlayingThisPlaylist() && audioService
						.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null )
							blinkTimer.stop();
					}
				}
			}
			else if ( "net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action) ) {
				// No saved playlist could be loaded, so the track arrays are expanded from
				// scratch.
				expandPlaylist();
			}
			else if ( "net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same hand-over as a load, except the list is not saved here, since the expand
				// intent asks the manager to save, and the refresh spinner is hidden afterwards
				// even when no list came back.
				boolean updateServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService
						.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio155239_PlaylistManager.getCurrentPlaylist();
				if ( newList != null ) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					if ( updateServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshProgress();
			}
			else if ( !"net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Reached only for ERROR, PLAYLIST_SAVED needing nothing; an ERROR_EXPANDING
				// status hides the spinner and other statuses are ignored. valueOf throws for a
				// name PlaylistStatus does not define.
				String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch ( playlistStatus ) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and returns
	 * Boolean true when any row may need redrawing. It reaches the activity through the activity
	 * field, which must be set before execute, and each loop checks isCancelled between items so
	 * onStop's cancel ends the scan early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio155239 activity;

		@Override protected final Object doInBackground(Object[] voids) {
			boolean updateList = false;

			if ( activity.playlist != null && activity.cacheService != null ) {
				// With the audio service present, rows are also matched against the service's
				// current item to mark them PLAYING, STREAMING or PAUSED.
				boolean gotWifi = NetworkState.isWifi();
				if ( activity.audioService != null ) {
					// mivorioPodcast says whether the service plays this playlist; if not, each
					// row is compared with AudioItem.empty() rather than the service's current
					// item.
					boolean mivorioPodcast = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem mivorioActivity = mivorioPodcast ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i ) {
						AudioItem podcast = activity.playlist.getItem(i);
						if ( podcast != null ) {
							String path = podcast.uri;
							boolean isCurrentPodcast = podcast.isSameAs(mivorioActivity);
							if ( activity.cacheService.isTracked(path) ) {
								CacheItem mivorioClass = activity.cacheService.getCacheItem(path);
								if ( mivorioClass.cached ) {
									// exists requires a non-empty cached path and the file
									// present on disk. A pinned item failing any of these
									// loses its flag.
									boolean exists = activity.cacheService != null &&
										mivorioClass.fileName != null && mivorioClass.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(mivorioClass.fileName)).exists();
									if ( !exists ) {
										activity.cacheService.setItemFlag(path, false);
										updateList = true;
									}
								}
								else if ( mivorioClass.state == CacheItem.CacheState.DOWNLOADED ) {
									// A DOWNLOADED item whose file exists gets its cached flag
									// set, while one whose file is gone falls back to NONE; either
									// way the list is marked for a redraw.
									boolean exists = activity.cacheService != null &&
										mivorioClass.fileName != null && mivorioClass.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(mivorioClass.fileName)).exists();
									if ( exists )
										activity.cacheService.setItemFlag(path, true);
									else
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									updateList = true;
								}
								CacheItem.CacheState mivorioStore = mivorioClass.state;
								// Queued downloads start only on Wi-Fi and only for downloadable
								// items that are not live streams.
								if ( gotWifi && mivorioStore == CacheItem.CacheState.QUEUED ) {
									if ( podcast.isDownloadable() && !podcast.type.isLiveStream() )
										activity.cacheService.downloadDefault(podcast.uri);
								}
								else if ( mivorioStore == CacheItem.CacheState.PLAYING || mivorioStore == CacheItem.CacheState.STREAMING ) {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current row in this playlist is reset to STOPPED.
									if ( !mivorioPodcast || !isCurrentPodcast ) {
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The service's current row then gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged otherwise.
							// This also runs for paths the cache does not track.
							if ( mivorioPodcast ) {
								if ( isCurrentPodcast ) {
									if ( activity.audioService.isPlaying() ) {
										if ( activity.audioService.isStreaming() )
											activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
										else
											activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
									else if ( activity.audioService.isPaused() ) {
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
										updateList = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without the audio service only file consistency is checked: valid cached
					// items and items in other states are skipped by continue, so only repaired
					// entries set updateList.
					for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i ) {
						AudioItem podcast = activity.playlist.getItem(i);
						if ( podcast != null ) {
							String path = podcast.uri;
							if ( activity.cacheService.isTracked(path) ) {
								CacheItem mivorioClass = activity.cacheService.getCacheItem(path);
								if ( mivorioClass.cached ) {
									boolean exists = activity.cacheService != null &&
										mivorioClass.fileName != null && mivorioClass.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(mivorioClass.fileName)).exists();
									if ( !exists ) {
										activity.cacheService.setItemFlag(path, false);
									}
									else {
										continue;
									}
								}
								else if ( mivorioClass.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean exists = activity.cacheService != null &&
										mivorioClass.fileName != null && mivorioClass.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedPath(mivorioClass.fileName)).exists();
									if ( exists )
										activity.cacheService.setItemFlag(path, true);
									else
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								else {
									continue;
								}
								updateList = true;
							}
						}
					}
				}
			}
			// Boxed into a Boolean because the AsyncTask is raw; onPostExecute unboxes it.
			return updateList;
		}

		@Override protected final void onPostExecute(Object result) {
			boolean updateList = ((Boolean)result).booleanValue();
			// The list is redrawn only when the task was not cancelled and something changed.
			if ( !isCancelled() && updateList && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override protected final void onCancelled() {
		}
	}

	/**
	 * Saves track-info, refresh-spinner and title state so onCreate can restore it after
	 * recreation. The dialog's scroll offset is read from the live view, and only while the info
	 * dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if ( pendingTrack != null )
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		// Saved even when null; onCreate reads it back with getString.
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View artistLine = trackInfoView.findViewById(R.id.scrollview);
			if ( artistLine != null ) {
				trackInfoScrollY = artistLine.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service with a START action once per start cycle and the cache service once,
	 * registers the three receivers, then refreshes the player views. Binding completes later, so
	 * this syncPlayerUi only has effect when audioService is still set from an earlier connection.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ( !serviceBound && !serviceStarted ) {
			serviceStarted = true;
			// serviceStarted is set before binding so onStop unbinds even if the connection
			// callback never ran; PLAYER_TYPE travels on the bind intent.
			Intent i = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			i.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// A rejected bind leaves cacheBindRequested false, so it is tried again on the next
			// onStart and never unbound.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			// An intent with no categories still matches a filter listing CATEGORY_DEFAULT, so
			// broadcasts need not set it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		syncPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache pass, unbinds both services, unregisters every receiver and drops cached views so
	 * the next start looks them up again.
	 */
	@Override public void onStop() {
		super.onStop();
		if ( playlistExpandable && !Radio155239_PlaylistManager.isSavingOrExpanding
			(Radio155239.this) )
			savePlaylist();
		if ( syncTask != null ) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if ( serviceBound || serviceStarted ) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
			cacheBound = false;
		}
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling these makes setTrackTitle and the Stopped handler look the views up again;
		// syncPlayerUi also takes a null trackTitleView as its cue to reload the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		if ( blinkTimer != null )
			blinkTimer.stop();
		if ( timeCurrentView != null )
			timeCurrentView.setVisibility(View.VISIBLE);
		// Also clears progressPending, so a spinner requested before stopping is not replayed by
		// the next menu creation.
		hideRefreshProgress();
	}

	/**
	 * Cancels any info fetch and drops the pending track and the service reference before
	 * destruction.
	 */
	@Override public void onDestroy() {
		if ( metadataTask != null ) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return from the background an expandable playlist is refreshed: EXPANDED status triggers
	 * a new expansion, SAVED a load with a max age of 86,400,000 ms, which is 24 hours; other
	 * statuses do nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Radio155239_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				startPlaylistLoad(86400000L);
		}
	}

	/**
	 * Only marks that state is being retained; no extra object is added to what the base returns.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Writes the list position and playback info to preferences on every pause.
	 */
	@Override public void onPause() {
		super.onPause();
		saveListState();
		retainedInstance = false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio155239_activity_title);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the button tint is applied either
	 * way.
	 */
	@Override protected void onToolbarSwatchReady(int swatch, int buttons) {
		if ( swatch != -1 ) {
			toolbarColor = swatch;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( controlLayout != null )
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(buttons);
	}

	// -1 means: take the color from the toolbar theme, if there is one
	private void applyToolbarColor(int buttons) {
		if ( buttons == -1 ) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if ( themeRes != 0 )
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
		}
		else {
			tintColor = buttons;
		}
		// The secondary tint starts equal to the main tint and is replaced only when a toolbar
		// theme exists.
		secondaryTintColor = tintColor;
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if ( themeRes != 0 )
			secondaryTintColor = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
		// SRC_IN keeps each icon's alpha and fills its shape with the tint color.
		ImageView prev = (ImageView)findViewById(R.id.play);
		if ( prev != null )
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		prev = (ImageView)findViewById(R.id.pause);
		if ( prev != null )
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(tintColor);
		prev = (ImageView)findViewById(R.id.stop);
		if ( prev != null )
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	@Override protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Seeds the manager's static current playlist with a list built from an expander with no
	 * tracks added, carrying folder, shuffle mode and id, then starts the manager with the four
	 * resource arrays and a save-after-expand flag. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, both of which hide the spinner shown here.
	 */
	private void expandPlaylist() {
		final Intent loadIntent = new Intent
			("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.action.EXPAND", null, getApplicationContext
				(), Radio155239_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio155239/radio_playlist_116";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat stays OFF here; the receiver reapplies the saved repeat mode when the expanded
		// list arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio155239_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio155239_track_files);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio155239_track_titles);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio155239_track_descriptions);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio155239_track_types);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
			"Radio155239_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		showRefreshProgress();
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist has to run before
	 * startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.action.SAVE", null,
			this, Radio155239_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155239_playlist.json");
		Radio155239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Inflates the controls from a ViewStub, wires the buttons, restores saved state and decides
	 * auto-play, then either starts a load for an expandable playlist or builds the list directly
	 * from the resource arrays.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio155239_activity_title);

		// ViewStub creates the inflated layout using the given layout id
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null ) {
			// NO_ID keeps the inflated layout's own root id, and the play, pause and stop buttons
			// are then found by their ids.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		if ( stopButton == null )
			stopButton = (ImageButton)findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when its adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 ) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// A restored pending fetch counts as showing info, which below makes the playlist load use
		// a max age of 0.
		boolean trackInfoShowing = false;
		if ( savedInstanceState != null ) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoShowing = pendingTrack != null || trackInfoShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);
			progressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		boolean fromNotification =
			i != null && i.getBooleanExtra("fromNotification", false);
		// Auto-play extras are honoured only on a fresh creation; a recreated activity gets -1 and
		// no start-of-list play.
		autoPlayTrack = i == null || savedInstanceState != null ? -1 :
			i.getIntExtra("AutoPlayTrack", -1);
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, an expandable playlist starts a load (max age 0
		// while track info is shown, otherwise 24 hours) and any other is built here at once.
		// During a load the flags are recomputed only on a fresh start, since otherwise they came
		// from the saved state.
		if ( !Radio155239_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable
				(this, R.array.Radio155239_track_types, R.array.Radio155239_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				startPlaylistLoad(showingTrackInfo || trackInfoShowing ? 0L
					: 86400000L);
			}
			else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.folder = "Radio155239/radio_playlist_116";
				playlistBuilder = playlistBuilder.addTracks(this,
					R.array.Radio155239_track_files, R.array.Radio155239_track_titles, R.array
						.Radio155239_track_descriptions, R.array.Radio155239_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				updateAdapter();
			}
		}
		else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable
					(this, R.array.Radio155239_track_types, R.array.Radio155239_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Radio155239_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService
			(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// -1 selects the theme-derived tint.
		applyToolbarColor(-1);
	}

	/**
	 * Negative positions are ignored; others play that row and log a Play event.
	 */
	@Override public final void onItemClick(int position) {
		if ( position < 0 )
			return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio155239");
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
	 * then consumes pending auto-play requests if the service is connected.
	 */
	private void updateAdapter() {
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio155239));
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( playlistAdapter != null )
				playlistAdapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean forPlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when isStopped() is true, or when
				// the service is paused on a different playlist. If it is paused on this playlist,
				// nothing restarts, but autoPlayTrack is still cleared below.
				if ( audioService.isStopped() || audioService.isPaused() && !forPlaylist )
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if ( autoPlayOnStart ) {
				// autoPlayOnStart is false after an orientation
				// change or when the activity was started from the notification area
				boolean forPlaylist = playlist.matches(audioService.getPlaylist());
				// Same precedence as above: track 0 starts only when the service is stopped, or
				// paused on another playlist.
				if ( audioService.isStopped() || audioService.isPaused() && !forPlaylist )
					playTrack(0);
			}
			else {
				return;
			}
			// Reached after either branch, so a start-of-list request is used up even when
			// playback did not start.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Repeat and shuffle modes live in this named private file, apart from the activity's
	 * getPreferences file that holds list position.
	 */
	private SharedPreferences appPreferences() {
		return getSharedPreferences(
			"net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved preference wins; otherwise the current playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = appPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Unlike shuffle mode, repeat mode falls straight back to OFF when nothing is saved.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = appPreferences();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to 0 when nothing was
	 * saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if ( preferences != null ) {
			int listIndex = preferences.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		int index;
		if ( layoutManager != null ) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 )
				index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", index);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver
	 * expand instead; maxAge travels as the MAX_AGE_MILLISECS extra.
	 */
	private void startPlaylistLoad(long maxAge) {
		final Intent loadIntent = new Intent
			("net.mivorio.dev278432.app406510.Radio155239.PlaylistManager.action.LOAD", null, this,
				Radio155239_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
			"Radio155239_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Managed dialogs: id 2 shows track info in a newly inflated view, id 3 is the indeterminate
	 * wait shown while info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo
	 * so it is not saved as open.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch ( id ) {
			case 2:
				// track info dialog
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				// busy dialog while the track info is fetched
				d = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)d;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the fetch and removes the dialog, so the next
				// showDialog(3) creates it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override public final void onCancel(DialogInterface dialog) {
						if ( metadataTask != null ) {
							// attempt to stop task
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for that dialog.
	 */
	void prepareTrackInfoDialog() {
			if ( !showingTrackInfo || trackInfoView == null )
				return;

			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if ( textView != null ) {
				String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title);
				textView.setText(trackTitle);
			}

			// Artist, album, year, stream info and description each show heading, divider and text
			// only when non-empty; otherwise all three are hidden.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( heading != null )
					heading.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( heading != null )
					heading.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( heading != null )
					heading.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( heading != null )
					heading.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( heading != null )
					heading.setVisibility(View.VISIBLE);
				if ( line != null )
					line.setVisibility(View.VISIBLE);
				if ( textView != null ) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, restoring the saved offset or
					// 0 for new info.
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if ( scroll != null )
						scroll.post(new Runnable() {
							@Override public final void
							run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility(View.GONE);
				if ( line != null )
					line.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}
	}

	/**
	 * Preparing the wait dialog (3) is what starts the fetch: live streams use StreamInfoTask if
	 * the URI is new, assets open their file descriptor under the playlist folder, and anything
	 * else uses RemoteInfoTask. Each task gets a callback object bound to this activity and the
	 * track.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ( id == 2 ) {
			prepareTrackInfoDialog();
		}
		else if ( id == 3 ) {
			final AudioItem track = pendingTrack;
			if ( track != null ) {
				if ( track.type.isLiveStream() ) {
					if ( isNewHtml(track.uri) ) {
						pendingTrack = track;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio155239StreamInfoListener(this, track));
						metadataTask = streamInfoTask;
						streamInfoTask.execute(track.uri);
						return;
					}
					// An unchanged stream URI skips the fetch and shows unknown stream info at
					// once.
					showTrackInfo(track, StreamInfo.unknown());
					return;
				}
				pendingTrack = track;
				final TrackInfoCallback callback = new Radio155239TrackInfoCallback(this, track);
				if ( track.isAsset() ) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					metadataTask = assetInfoTask;
					try {
						String path = track.uri;
						// The asset path is folder plus slash plus URI, or the URI alone when the
						// folder is null or empty; for example folder
						// Radio155239/radio_playlist_116 and URI a.mp3 give
						// Radio155239/radio_playlist_116/a.mp3.
						String folder = playlist != null ? playlist.folder : "Radio155239/radio_playlist_116";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetInfoTask.execute(getAssets().openFd(assetPath));
						return;
					}
					catch ( IOException e ) {
						// A missing asset still opens the info dialog, with null info; the call is
						// posted so it runs after this prepare returns.
						e.printStackTrace();
						metadataTask = null;
						pendingTrack = null;
						if ( handler != null )
							handler.post(new Runnable() {
								@Override public final void run() {
									showTrackInfo(track, null);
								}
							});
						return;
					}
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				metadataTask = remoteInfoTask;
				remoteInfoTask.execute(track.uri);
				return;
			}
			// Without a pending track there is nothing to fetch, so the wait dialog is removed on
			// the next turn of the message loop.
			if ( handler != null )
				handler.post(new Runnable() { @Override public final void run() {
					removeDialog(3);
				}
				});
		}
	}

	/**
	 * Null URIs are never treated as new.
	 */
	private boolean isNewHtml(String path) {
		return path != null && !path.equals(lastHtml);
	}

	/**
	 * For known stream info the title gets the current song after a blank line, and the stream
	 * text lists status, listeners, peak, maximum and bitrate one per line; a status of 0 reads as
	 * offline, anything else as online. Unknown or null info leaves only the item title. Artist,
	 * album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String radioStream;
		if ( streamInfo != null && streamInfo != StreamInfo.unknown() ) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title +
				line + line + streamInfo.getSongTitle() : item.title;
			radioStream = getString(
				streamInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) +
				line + getString(R.string.metadata_current_listeners,
				streamInfo.currentListeners, streamInfo.uniqueListeners) +
				line + getString(R.string.metadata_peak_listeners, streamInfo
				.peakListeners) +
				line + getString(R.string.metadata_max_listeners, streamInfo
				.maxListeners) +
				line + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			radioStream = "";
		}
		trackInfoShoutcast = radioStream;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the fetch, then on the handler's thread replaces the wait dialog with the info dialog
	 * scrolled to the top, whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final
	StreamInfo streamInfo) {
		metadataTask = null;
		pendingTrack = null;
		if ( handler != null ) {
			handler.post(new Runnable() { @Override public final void run() {
				removeDialog(3);
				setTrackInfo(item, streamInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
			});
		}
	}

	/** Ends a finished fetch, as showTrackInfo does first, so a saved state does not restart it. */
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrack = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shuffle items return false after changing the mode, so the base class also sees them;
	 * handled items return true.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean done;
		switch ( menuItem.getItemId() ) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
			}
			break;
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio155239");
				done = true;
			}
			break;
			case R.id.repeat_mode_all: {
				done = false;
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				done = false;
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				done = false;
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
			}
			break;
			// Share text prefers the service's now-playing text plus the URI of a remote item,
			// then the playlist's current row, then the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track) ) )
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					AudioItem item = audioService.getCurrentItem();
					if ( item != null && item.isRemote() ) {
						if ( nowPlayingText.length() > 0 )
							nowPlayingText = nowPlayingText + " ";
						nowPlayingText = nowPlayingText + item.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if ( nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.listening_to, AppUtils
						.getAppName(this, accentColor));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(share);
				done = true;
			}
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
			}
			break;
			// Stop is sent as a service intent carrying the service's own stop action.
			case R.id.stop: {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				done = true;
			}
			break;
			default:
				done = false;
				break;
		}
		return done || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The row position becomes each item's id and the group id selects the action in
	 * onContextItemSelected; track info is offered only when the row has an item.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem ai = playlist.getItem(position);
			if ( ai != null ) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs telephony; hasTelephony answers true when no TelephonyManager
			// exists.
			if ( ringtoneMenuEnabled && hasTelephony() )
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if ( notificationMenuEnabled )
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmMenuEnabled )
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if ( shareMenuEnabled ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 means no row. Otherwise groups 1 to 3 run the settings-then-storage
	 * permission chain and later groups act on the row through the cache or audio service; unknown
	 * groups go to the base class, and handled ones return true even when a guard skipped the
	 * action.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedIndex = menuItem.getItemId();
		if ( selectedIndex == -1 )
			return super.onContextItemSelected(menuItem);
		else {
			int groupId = menuItem.getGroupId();
			switch ( groupId ) {
				case 1: {
					// ringtone
					if ( ringtoneMenuEnabled ) {
						// With system-settings write access granted, the chain goes straight to
						// the storage-permission stage.
						if ( canWriteSettings() ) {
							setTrackAfterPermission(1, selectedIndex);
						}
						else {
							requestWriteSettingsThenSet(1, selectedIndex);
						}
					}
				}
				break;
				case 2: {
					// notification sound
					if ( notificationMenuEnabled ) {
						if ( canWriteSettings() ) {
							setTrackAfterPermission(2, selectedIndex);
						}
						else {
							requestWriteSettingsThenSet(2, selectedIndex);
						}
					}
				}
				break;
				case 3: {
					// alarm sound
					if ( alarmMenuEnabled ) {
						if ( canWriteSettings() ) {
							setTrackAfterPermission(3, selectedIndex);
						}
						else {
							requestWriteSettingsThenSet(3, selectedIndex);
						}
					}
				}
				break;
				case 4: {
					// share
					Intent shareIntent = null;
					if ( shareMenuEnabled ) {
						if ( playlist != null ) {
							AudioItem item = playlist.getItem(selectedIndex);
							if ( item != null ) {
								String text = buildNowPlayingText(item);
								if ( text.length() == 0 )
									text = getString(R.string.listening_to, AppUtils
										.getAppName(this, accentColor));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
									.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if ( shareIntent != null )
							startActivity(shareIntent);
					}
				}
				break;
				case 6: {
					// track info
					if ( playlist != null ) {
						AudioItem selectedTrack = playlist.getItem(selectedIndex);
						if ( selectedTrack != null ) {
							pendingTrack = selectedTrack;
							this.showDialog(3);
						}
					}
				}
				break;
				// Download then play: a PendingIntent that sends PLAY for this row, with the
				// playlist id, manager prefix and a nested PendingIntent that reloads the
				// playlist, is handed to the bound cache service, or to a DOWNLOAD intent with
				// autoplay set when it is not bound.
				case 11: {
					// download, then play
					if ( playlist != null ) {
						AudioItem selectedTrack = playlist.getItem(selectedIndex);
						if ( selectedTrack != null &&
							selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream() ) {
							// A new request code each time keeps a later click from getting back
							// an earlier matching PendingIntent, whose extras flags of 0 would not
							// update.
							int pendingId = RequestCodes.next();
							Playlist serviceList = playlist;
							String title = selectedTrack.title;
							Intent autoPlayIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
								this, AudioService.class);
							autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", selectedIndex);
							autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if ( serviceList != null ) {
								autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID",
									serviceList.id);
							}
							autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
								Radio155239_PlaylistManager.getActionPrefix());
							if ( title != null && !title.isEmpty() ) {
								autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							Intent loadIntent = Radio155239_PlaylistManager.createLoadIntent
								(this, "Radio155239_playlist.json");
							autoPlayIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayPending = PendingIntent.getService(this,
								pendingId, autoPlayIntent, 0);
							if ( autoPlayPending == null ) {
								Toast.makeText(this, R.string
									.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							else {
								if ( cacheService != null )
									cacheService.downloadFile(selectedTrack.uri, false, true, autoPlayPending);
								else {
									Intent queueIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedTrack.uri);
									queueIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									queueIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayPending);
									startService(queueIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio155239");
							}
						}
					}
				}
				break;
				// Download only: through the bound cache service if present, otherwise as a
				// DOWNLOAD intent with autoplay off; live streams and non-downloadable items are
				// skipped.
				case 12: {
					// download
					if ( playlist != null ) {
						AudioItem selectedTrack = playlist.getItem(selectedIndex);
						if ( selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream() ) {
							if ( cacheService == null ) {
								Intent queueIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedTrack.uri);
								queueIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(queueIntent);
							}
							else
								cacheService.downloadDefault(selectedTrack.uri);
						}
					}
				}
				break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if ( playlist != null && cacheService != null ) {
						AudioItem selectedTrack = playlist.getItem(selectedIndex);
						if ( selectedTrack != null )
							cacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;
				// Both groups play the row and log a Play event.
				case 14:
				case 15: {
					playTrack(selectedIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio155239");
				}
				break;
				// Pause and stop act only on the row the service is currently on within this
				// playlist.
				case 16: {
					// pause
					if ( audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex) ) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case 17: {
					// stop
					if ( audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex) ) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				// For the current row playback stops too; for any other row only the saved
				// progress is reset, which needs the cache service. The list is redrawn only when
				// something changed.
				case 18: {
					// reset the playback position
					if ( audioService != null && playlist != null ) {
						boolean resetService = false;
						if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex) ) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if ( cacheService != null )
								cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
							resetService = true;
						}
						else if ( cacheService != null ) {
							cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
							resetService = true;
						}
						if ( resetService ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				// Deletes through the bound cache service, or sends a DELETE intent when it is not
				// bound.
				case 19: {
					// delete the downloaded file
					if ( playlist != null ) {
						AudioItem selectedTrack = playlist.getItem(selectedIndex);
						if ( selectedTrack != null ) {
							if ( cacheService == null ) {
								Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedTrack.uri);
								startService(deleteIntent);
							}
							else
								cacheService.deleteCachedFile(selectedTrack.uri);
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
	}

	/**
	 * One listener serves both buttons, so it has to check which was pressed; dismissing with back
	 * reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface
		.OnClickListener buttonListener, DialogInterface.OnCancelListener
		cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Settings stage on Android M and later: stores the pending code and row, then opens the
	 * system write-settings screen for this package; onActivityResult with request code 50
	 * continues the chain.
	 */
	private void requestWriteSettingsThenSet(int requestCode, final int
		selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				boolean positive;
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						positive = true;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						positive = false;
						break;
				}
				if ( positive ) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
					startActivityForResult(intent, 50);
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {@Override public final void
			onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}});
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the check is
	 * skipped.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES
			.M || Settings.System.canWrite(this);
	}

	/**
	 * Access is checked directly instead of relying on resultCode; without it the pending pair is
	 * cleared.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 50 ) {
			// check settings again!
			if ( canWriteSettings() ) {
				// Both pending values must still be set; either at -1 means the chain was
				// abandoned.
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					setTrackAfterPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 map to the sound types used in setTrackAfterPermission, and the first result
	 * decides. The pending pair is cleared afterwards whatever happened, including for codes
	 * passed to the base class.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case 1: {
				if ( grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if ( grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if ( grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Share is pinned to the action bar when shareOptionVisible, otherwise removed. The refresh
	 * item is kept only when needRefreshAction; storing it lets showRefreshProgress act later, and
	 * a pending spinner request is replayed now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		if ( shareOptionVisible ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressPending )
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// shows the progress on the refresh item, or remembers to do so once the menu exists
	private void showRefreshProgress() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Without a menu item only the pending flag is cleared.
	 */
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * play hands this playlist to the service and plays its current index, or 0 with no playlist.
	 * prev and next go through the service only when it plays this playlist; otherwise they move
	 * the playlist's cursor and redraw.
	 */
	@Override public void onClick(View v) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio155239");
				}
			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Radio155239.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio155239.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if ( id == R.id.prev ) {
				if ( isPlayingThisPlaylist() ) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						Radio155239.this, audioService.getClass());
					startService(prevIntent);
				}
				else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if ( id == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						Radio155239.this, audioService.getClass());
					startService(nextIntent);
				}
				else if ( playlist != null ) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if ( id == R.id.indicator_shuffle ) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE using the same lookup as
				// getPlaylistMode, and shows a toast.
				if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
				}
				else {
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			}
			else if ( id == R.id.indicator_repeat ) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null playlist or
				// mode counts as OFF.
				switch ( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
					case OFF: {
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					}
					break;
					case ONE_TRACK: {
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					}
					break;
					case ALL_TRACKS: {
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
					}
					break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist matches ours, whether or not anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// hands the new playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newList) {
		if ( audioService != null && newList != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.prepare();
				// If the service's list differs from ours but matches the new one, the service's
				// current track is located in the new list, first by item then by URI, so the new
				// list keeps the playing row. A service list matching neither leaves the service
				// untouched.
				if ( !serviceList.isEqualTo(playlist) ) {
					if ( !serviceList.matches(newList) )
						return;
					// adjust the track locator in the current serviceList
					int adjustedIndex = serviceList.getCurrentIndex();
					// The service list's own index is trusted only when it points at the service's
					// current item.
					if ( adjustedIndex == -1 || !AudioItem.areSame(
						serviceList.getItem(adjustedIndex), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							adjustedIndex = newList.indexOf(currentItem);
							if ( adjustedIndex == -1 )
								adjustedIndex = newList.indexOfUri(currentItem.uri);
						}
						else {
							adjustedIndex = -1;
						}
					}
					if ( newList.isValidIndex(adjustedIndex) )
						newList.setCurrentIndex(adjustedIndex);
				}
				// The new list takes the service's playback state, also when the lists were equal.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list, which then simply receives the new one.
			audioService.setPlaylist(newList);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * One Toast is reused, so quick changes replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to service, playlist and preferences, so getRepeatMode returns it after a
	 * reload.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if ( audioService != null )
			audioService.setRepeatMode(repeat);
		if ( playlist != null )
			playlist.repeatMode = repeat;
		SharedPreferences preferences = appPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Sets shuffle on both lists directly, whereas repeat goes through the service's setter.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String
		message) {
		if ( playlist != null )
			playlist.shuffleMode = shuffle;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = shuffle;
		SharedPreferences preferences = appPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Pause replaces play only while playing with the service on this playlist; the stop button is
	 * left alone.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null )
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * statusText changes even if the view is not found, so the title is still saved.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleView != null )
			trackTitleView.setText(title);
	}

	private void setTimeText(String text) {
		if ( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if ( timeCurrentView != null )
			timeCurrentView.setText(text);
	}

	/**
	 * Sets the playlist cursor; then, if the adapter has an item at that index and the service is
	 * connected, hands over the playlist and sends PLAY with the index. If the connection was lost
	 * it binds again, which reruns the work in onServiceConnected; otherwise the UI is synced now.
	 */
	private void playTrack(int trackIndex) {
		if ( playlist != null )
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = playlistAdapter != null ?
			playlistAdapter.getItem(trackIndex) : null;
		if ( track != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // need to be re-set by service command and not from old settings
			if ( !serviceBound ) {
				serviceStarted = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm == null )
			return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState());
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		int label;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(label);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones, that telephony exists; each failure shows its
	 * own toast. On success SetRingtoneService gets the item, folder and type, and its
	 * RINGTONE_SET and ERROR actions are the ones registered in onStart.
	 */
	private void setRingtoneOfType(int selectedIndex, int type) {
		if ( isStorageMounted() ) {
			AudioItem selectedTrack;
			if ( playlist != null ) {
				selectedTrack = playlist.isValidIndex(selectedIndex) ? playlist.getItem(
					selectedIndex) : null;
				if ( selectedTrack != null ) {
					if ( !selectedTrack.type.isLiveStream() ) {
						if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
						}
						else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedTrack);
							ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
					else {
						String message = getString(R.string.unable_to_set_live_stream,
							typeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
						.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage,
				typeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is reloaded from the service
	 * only when trackTitleView is null, as playTrack and onStop arrange; time and buttons are
	 * always refreshed, and the progress loop is restarted while playing.
	 */
	private void syncPlayerUi() {
		if ( audioService != null && isPlayingThisPlaylist() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if ( audioService.isPlaying() && timeCurrentView != null )
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
}
