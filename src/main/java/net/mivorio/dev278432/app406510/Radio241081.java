/*
 * Runs a playlist screen for a set of radio tracks. It shows the playlist in a RecyclerView,
 * drives the bound AudioService for playback, and keeps AudioCacheService in step for downloads
 * and cached files. The playlist comes from Radio241081_PlaylistManager, started with LOAD, EXPAND
 * or SAVE intents, and the results return as local broadcasts that PlaylistManagerReceiver turns
 * into the shared playlist field. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Track information uses two numbered dialogs: dialog
 * 3 starts a background fetch and dialog 2 shows the fields that fetch stored. Ringtone requests
 * pass through the write-settings and storage permission steps before SetRingtoneService is
 * started.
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

import net.mivorio.dev278432.app406510.AudioService.PlaybackState;
import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.AdvanceMode;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;

public class Radio241081 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not chosen yet. onCreate replaces it with the app name resource before it is used in
	 * share text.
	 */
	int appNameResId = -1;
	
	/**
	 * Set from onToolbarSwatchReady when it reports a color other than -1, and painted onto the
	 * music controls background.
	 */
	private int toolbarColor;
	/**
	 * Holds the request code (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
	 * the system settings screen is open. It is -1 when nothing is waiting, and every finish or
	 * cancel path sets it back to -1.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Playlist index of the track waiting for a permission answer. It is kept and reset together
	 * with pendingPermissionCode.
	 */
	private int pendingTrackIndex = -1;
	private static boolean firstRun = true;
	/**
	 * Assigned from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint. applyTheme replaces it with the resolved or supplied color before the buttons
	 * and text are tinted.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the playback connection reports the service. onServiceDisconnected and onStop clear
	 * it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a connection
	 * is pending. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBinding = false;
	
	private AudioCacheService audioCacheService;
	/**
	 * Tracks the cache connection state and is cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Holds bindService's return value, so onStop calls unbindService for the cache only after a
	 * bind call succeeded.
	 */
	private boolean cacheBindRequested;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheHolder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Any running cache-state pass. onStop cancels it with interruption allowed.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description. It is saved with the instance state and
	 * reapplied after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by a finished fetch and read by onPrepareDialog for dialog
	 * 2. They are saved in onSaveInstanceState and read back in onCreate, so the dialog can be
	 * rebuilt with the same text after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched. The context menu sets it before showDialog(3), and
	 * it is stored as a parcelable so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for dialog 3. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a uri equal to this as not new, which makes a live stream skip the stream
	 * info fetch. The value is saved under the "LastBad7Html" key.
	 */
	volatile String lastHtmlUrl;
	/**
	 * True while dialog 2 should be on screen. Its OK and cancel handlers clear it, and the saved
	 * state uses it to decide whether to keep the scroll offset.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the track arrays call for the playlist manager's expansion. It picks loading or
	 * building the playlist in onCreate, and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first place that sees
	 * both a playlist and a bound service clears it, after starting track 0 if nothing else is
	 * playing.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;

	/**
	 * Set when the non-configuration instance is kept and cleared again in onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
	 * starts the animation when the flag is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;

	private TextView timeView;
	private TextView titleView;
	/**
	 * Last title passed to setTrackTitle. It is saved so a recreated activity shows the same title
	 * before the service reports again.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	
	/**
	 * Made on the thread that builds the activity. Dialog work from fetch callbacks is posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. Only a fresh create reads it,
	 * and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	
	// Blink the now playing indicator (when active, but paused)
	// simulating the behavior of the seekbar's thumb
	private boolean blinkOn = false;
	/**
	 * Each tick shows the time if blinkOn is set and hides it otherwise, then flips the flag, so
	 * successive ticks alternate. stopBlinking leaves the time visible no matter where the cycle
	 * stopped.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Receives the AudioService through the ServiceBinder's serviceRef. On connect it redraws the
	 * controls and reconciles this playlist with the one the service holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Update the active track title, time, and play buttons
			updateNowPlaying();
			
			// Also, if paused, make sure now-playing blinker is in the correct state
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds a matching non-empty playlist, that instance replaces
			// ours so both sides share one current index and state. When the service holds none or
			// an empty one, ours is handed over instead.
			if (playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();
				if (existing != null && existing.size() != 0) {
					// The service is already running one of our playlists, show that one
					if (playlist.matches(existing)) {
						playlist = existing;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existing);
						}
					}
				} else {
					// Tell the service about our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track wins over the first-track auto-play. Playback starts only if
				// the service is stopped, or paused on a different playlist, so a track the user
				// is already hearing is not interrupted. The return makes sure autoPlayPending is
				// not also acted on.
				if (autoPlayTrack >= 0) {
					// Play the assigned track
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1; 
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					// Play the first track
					boolean isCurrent = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the AudioCacheService. It selects the shared cache file before loading this
	 * activity's own cache data into the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchCurrentFile("audio_cache.dat");
			// Load our cached items
			audioCacheService.loadFileIfAvailable("Radio241081_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops the cache state tied to the lost service.
			cacheBound = false;
			cacheHolder = null;
		}
	};
	
	/**
	 * Refreshes the seek bar and time once, then posts itself again after 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
	 * "0:00". The seek bar is the host when present, otherwise the time view.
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
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text as "title (artist, album, genre)", leaving out empty parts, and
	 * appends the location when hasDetails() holds. For example, title "Jazz FM" with only genre
	 * "Jazz" gives "Jazz FM (Jazz)". With no title the location alone is used. The result always
	 * passes through R.string.listening_to, even for a null item, where text stays empty.
	 */
	private String describeItem(AudioItem item) {
		
		// Parts are joined by ", " inside the parentheses. Title "A" with artist "B", album "C"
		// and year "D" gives "A (B, C, D)", and title "A" with only album "C" gives "A (C)".
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveGenre = item.year != null && item.year.length() > 0;
				if (haveArtist || haveAlbum || haveGenre) {
					text += item.title + " (";
					if (haveArtist) {
						text += item.artist;
						if (haveAlbum) {
							text += ", " + item.album;
						}
						if (haveGenre) {
							text += ", " + item.year;
						}
					} else if (haveAlbum) {
						text += item.album;
						if (haveGenre) {
							text += ", " + item.year;
						}
					} else if (haveGenre) {
						text += item.year;
					}
					text += ")";
				} else {
					text = item.title;
				}
				
				// Only remote items get their uri appended, after a single space, as in "A (B) "
				// followed by the uri.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}
	
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The same
	 * code is passed to requestPermissions, so onRequestPermissionsResult can route the answer
	 * back to the matching ringtone type.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Remember our pending request in case we have to wait for the permission user dialog
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		boolean granted = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		
		// Without storage write access the work is deferred. It resumes in
		// onRequestPermissionsResult, or is dropped when the explanation dialog is refused or
		// cancelled.
		if (!granted) {
			// Check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String permission[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							ActivityCompat.requestPermissions(Radio241081.this, permission, 
									pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, request the permission
				String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, pendingPermissionCode);
			}
		} else {
			// Permission is already granted, so the ringtone is set at once and the pending
			// request is cleared.
			switch (requestCode) {
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// We're done
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Load playlist.
	 *
	 * @param maxAgeMillis the max age millis
	 */
	private void loadPlaylist(long maxAgeMillis) {
		
		// The manager reports back with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// PlaylistManagerReceiver expands the playlist in the not-loaded case. maxAgeMillis is
		// passed as the MAX_AGE_MILLISECS extra.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.action.LOAD", null,
				this, Radio241081_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio241081_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Show confirm dialog.
	 *
	 * @param msg the msg
	 * @param positiveListener the listener for the dialog buttons
	 * @param cancelListener the cancel listener
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share positiveListener, so that listener must switch on the button it is
		// given. The cancel listener covers dismissal by back press or an outside touch.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		builder.setNegativeButton(android.R.string.cancel, positiveListener);
		builder.setOnCancelListener(cancelListener);
		
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}
	
	/**
	 * Clears the fetch state at once, before the posted work runs, so an instance save in between
	 * does not record a fetch that has already finished. The dialog work itself is posted through
	 * the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo stream) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the dialog displaying "Getting track information..."
					removeDialog(3);
					
					// With no stream details only the item title is shown and the stream section
					// is left empty, which hides it in dialog 2.
					if (stream == null || stream == StreamInfo.unknown()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {

						String line = System.getProperty("line.separator");
						
						// A non-empty song title is placed under the item title after a blank
						// line, so "Jazz FM" playing "Blue" shows as "Jazz FM", an empty line,
						// then "Blue".
						if (stream.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + stream.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
	
						// A non-zero status reads as online. The remaining lines list current and
						// unique listeners, the peak, the maximum and the bitrate, one per line.
						String content = getString(stream.status != 0 ? R.string.metadata_status_online 
								: R.string.metadata_status_offline);
						
						content += line;
						content += getString(R.string.metadata_current_listeners, 
								stream.currentListeners, stream.uniqueListeners);
		
						content += line;
						content += getString(R.string.metadata_peak_listeners, stream.peakListeners);
						
						content += line;
						content += getString(R.string.metadata_max_listeners, stream.maxListeners);

						content += line;
						content += getString(R.string.metadata_bitrate, stream.bitrate);
						
						trackInfoShoutcast = content;
					}
					
					// Stream results carry no artist, album or year, so those sections are blanked
					// and stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description; 
					trackInfoScrollY = 0;
					
					// The track and shoutcast info is valid, display it in the dialog
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the shuffle mode.
	 *
	 * @param mode the mode
	 * @param msg the message
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		// The activity's playlist and the service's playlist can be separate objects, so both are
		// updated. The mode is also committed under PLAYLIST_MODE, which getShuffleMode reads
		// first from then on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} 
		if (current != null) {
			current.shuffleMode = mode;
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

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode the mode
	 * @param msg the message
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		// The service is told first, then the local playlist. The committed REPEAT_MODE value is
		// what each newly loaded or expanded playlist receives.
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
	
	/**
	 * The pause button shows only when the caller asks for it and the service holds this playlist.
	 * Otherwise the play button shows, so exactly one of the two is visible when both views exist.
	 */
	private void updatePlayButtons(boolean showingPause) {
		
		boolean isPlaying = showingPause && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null link and for the last remembered uri, and true for anything else.
	 */
	private boolean isNewHtml(String link) {
		return link != null && !link.equals(lastHtmlUrl);
	}
	
	/**
	 * Needs a bound cache service and a non-empty name. The file counts as present only if the
	 * path the service gives for it exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * The view is looked up lazily, because onStop and playTrack can null the cached title view
	 * and the lookup has to work after inflation.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * Keeps one Toast and changes its text, so a quick series of messages updates one toast. Null
	 * or empty messages are ignored.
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
	 * Asks the user to grant the write settings permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Remember our pending request in case we have to wait for the permission user dialog
		pendingPermissionCode = requestCode;
		// Stores the request like setRingtoneWithPermission does, then offers the system
		// write-settings screen for this package. Request code 50 brings the result to
		// onActivityResult, which retries the ringtone once the setting is allowed.
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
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
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * -1 means no color was supplied. The toolbar theme's text color is then used if the theme
	 * attribute resolves, otherwise the current themeColor stays. The accent is taken from the
	 * toolbar theme with themeColor as its fallback.
	 */
	private void applyTheme(int themePrimary) {
		
		if (themePrimary == -1) {
			// Use the toolbar theme's primary color, if there is one
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			} 
		} else {
			themeColor = themePrimary;
		}

		accentColor = themeColor;
		
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		
		// Only views that exist in the inflated controls are tinted, and each lookup is
		// null-checked.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the ringtone from a track in the playlist identified by track index.
	 *
	 * @param trackIndex the track position index
	 * @param ringtoneType the ringtone type
	 */
	private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
		
		// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, then
		// telephony for the ringtone type only. Each failure shows its own toast. Passing all of
		// them hands the item, folder and type to SetRingtoneService, whose results come back as
		// RINGTONE_SET or ERROR broadcasts.
		if (isStorageMounted()) {
			if (playlist != null) {
				
				AudioItem item = null;
				
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String rtName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, rtName), 
							Toast.LENGTH_LONG).show();
						
					// Cannot set ringtone as ringtone if phone service is
					// not present
					} else if (!hasTelephony() && 
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			String rtName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, rtName), 
						Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets the track title shown in the music controls.
	 *
	 * @param title the new title
	 */
	private void setTrackTitle(String title) {
		
		// Keeps statusText in step with the label so the saved state and the Stopped handling
		// compare against what is shown.
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Play this track
	 */
	private void playTrack(final int trackIndx) {
		
		// Moves the playlist's index first, then takes the item from the adapter. Without an
		// adapter item or a service, only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndx);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndx) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			
			// The play intent carries TRACK_INDEX so the service starts that track of the playlist
			// it was just given.
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndx);
			
			startService(intent);
			
			// Nulling the title view makes updateNowPlaying fetch the new now-playing text,
			// because it sets the title only when that view is null.
			titleView = null;
			// When the service is not bound yet, binding to the same intent makes
			// onServiceConnected redraw the controls, so the direct update is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}
	
	/**
	 * Gets the ringtone type name.
	 *
	 * @param ringtoneType the ringtone type
	 * @return the ringtone type name
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to their display strings. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}
	
	/**
	 * Stores an empty playlist template with folder, source, modes and id as the manager's current
	 * playlist, then asks the manager to expand it from the four track resource arrays and save
	 * the result. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio241081_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		
		// The same folder is used when onCreate builds the playlist directly and when asset paths
		// are formed for track info.
		expander.folder = "Radio241081/radio_playlist_89";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio241081_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio241081_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio241081_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio241081_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio241081_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio241081_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list and starts any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both click and context-menu
		// listener. Later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
				this, 
				this, 
				playlist, 
				R.layout.audio_list_row_radio241081));
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Reapplies the position saved by saveListScroll after each playlist change.
		restoreListScroll();
		
		// Without a bound service both auto-play flags are left as they are, so onServiceConnected
		// can act on them later.
		if (playlist != null && audioService != null) {
			// Uses the same rule as onServiceConnected: start only when the service is stopped, or
			// paused on another playlist.
			if (autoPlayTrack >= 0) {
				// Play the indicated track
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				} 
				autoPlayTrack = -1; 
				
			} else {
				// With no explicit track and no first-track request there is nothing left to do,
				// so the flag clearing below is skipped.
				if (!autoPlayPending) {
					return;
				}
				// Play the first track of the newly loaded playlist
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				} 
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named file. The list position uses the activity's own
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets the shuffle mode.
	 *
	 * @return the shuffle mode
	 */
	private ShuffleMode getShuffleMode() {
		
		// The saved preference wins, then the playlist's mode, then the service's, and SEQUENTIAL
		// is the last resort. valueOf throws if the stored name matches no constant.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		// OFF is used until a repeat mode has been saved.
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? RepeatMode.valueOf(savedMode) : RepeatMode.OFF;
	}
	
	/**
	 * Scrolls to the saved first row, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state name and current index.
	 */
	void saveListScroll() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) {
				i = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					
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
	 * True when the service holds a playlist matching ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && 
			playlist != null && 
			playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 no special grant is needed, so the answer is true.
	 */
	private boolean canWriteSettings() {
		// Normal apps don't have to go through this check before Android 6 (API 23)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony. Only a manager reporting
	 * PHONE_TYPE_NONE makes this false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks if the primary "external" storage device is mounted.
	 *
	 * @return true, if is external storage mounted
	 */
	private static boolean isStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so read-only media returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * If the refresh item is not available yet, the request is remembered and onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private void startRefreshAnimation() {
		
		boolean startWhenReady = true;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Also clears the remembered request, so a later menu rebuild does not start the animation
	 * again.
	 */
	private void stopRefreshAnimation() {
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Leaves the time visible after stopping. Without a time view, nothing is done.
	 */
	private void stopBlinking() {
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar lazily because onStop nulls it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Matches the given playlist's current track and playback state to what
	 * the audio service is playing, then hands the playlist to the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. If the service holds no playlist,
		// the new one is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// The comparison is with the activity's field, not with newPlaylist. An equal
				// playlist skips the index matching but still takes the service's playback state
				// below.
				if (!current.isEqualTo(playlist)) {
					// A playlist of another kind is left with the service untouched, and this one
					// is not handed over.
					if (!current.matches(newPlaylist)) {
						return;
					}
					int currentTrack = current.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the item
					// the service is playing. Otherwise that item is searched in the new playlist,
					// first as an item and then by uri. For example, a current item found only by
					// uri at position 4 makes 4 the index.
					if (currentTrack == -1 || 
							!AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one outside the playlist leaves the new playlist's own
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}
	
	/**
	 * Update the track title, time, and play buttons.
	 */
	void updateNowPlaying() {
		
		// Nothing changes unless the service holds this playlist, so a different playlist
		// elsewhere does not alter these controls.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is only filled when the view was nulled, as after playTrack or onStop.
				// Otherwise broadcasts keep it current.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int pos = audioService.getPosition();
				setTimeText((pos != -1 ? TimeFormatter.format(pos) : "0:00"));
				if (audioService.isPlaying() && timeView != null) {
					// Removing before posting keeps a single progress loop running when this
					// method is called repeatedly.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist() {
		
		// The manager saves whatever playlist is set as its current one, so that is set just
		// before the SAVE intent.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.action.SAVE", null, 
				this, Radio241081_PlaylistManager.class);
		
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio241081_playlist.json");
		Radio241081_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio241081");
	}
	
	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the list position that onContextItemSelected reads back. Ringtone
	 * also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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
	
	/**
	 * Request code 50 comes from the write-settings screen. If writing is now allowed, the stored
	 * request is retried through setRingtoneWithPermission, which may still ask for storage
	 * access. Otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Retry the operation we were trying until we needed
				// to request permission
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	/**
	 * Each control sends an action intent to the service rather than calling it directly. Previous
	 * and next act on the service only when it holds this playlist, otherwise they move this
	 * playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands over this playlist and starts its current index, or index 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", 
							"Radio241081");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass()));
					return;
				} 
				
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass()));
					return;
				}
				
				if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE from the mode getShuffleMode reports,
				// which includes the saved preference.
				if (ShuffleMode.SEQUENTIAL == getShuffleMode()) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
				// mode, or from OFF without one.
				RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The item id is the list position set in onCreateContextMenu. Any id of -1, or any
		// unknown group, is passed to the superclass.
		int i = item.getItemId();
		
		if (i != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, i);
						} else {
							requestWriteSettingsPermission(1, i);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, i);
						} else {
							requestWriteSettingsPermission(2, i);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, i);
						} else {
							requestWriteSettingsPermission(3, i);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem sharedItem = playlist.getItem(i);
							if (sharedItem != null) {
								
								String text = describeItem(sharedItem);
								
								if (text.length() == 0) {
									// Falls back to "listening to" with the app name when the item
									// gives no text at all.
									text = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							// Show the progress dialog, which starts getting the track info
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;
					
				case 11:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(i);
						// Downloads apply only to downloadable items that are not live streams.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							// Download the track and play it when the download is complete
							int notificationId = RequestCodes.next();
							
							Playlist playlist = this.playlist;
							String title = downloadItem.title;
							
							// The PendingIntent asks AudioService to play track i once the
							// download completes. It carries the playlist id, the manager's action
							// prefix and a pending LOAD intent, so the service can get this
							// playlist back.
							Intent tapIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, 
									this, AudioService.class);
							tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", i);
							tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							
							if (playlist != null) {
								tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
							}
							tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", 
									Radio241081_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							Intent loadIntent = Radio241081_PlaylistManager.newLoadIntent(
									this, "Radio241081_playlist.json");
							tapIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							
							// PendingIntents that differ only in their extras count as the same
							// unless their request codes differ, so the code from
							// RequestCodes.next() is what keeps this one apart from others built
							// the same way.
							PendingIntent autoplayIntent = PendingIntent.getService(this, 
									notificationId, tapIntent, 0);
							
							if (autoplayIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carries the same uri and auto-play request.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(downloadItem.uri, false, true, 
										autoplayIntent);
								} else {
									Intent intent = new Intent(
										"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", downloadItem.uri);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", 
										"Radio241081");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
					
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A plain download with no auto-play, sent by intent when the cache
							// service is not bound.
							if (audioCacheService == null) {
								Intent intent = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadDefault(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(i);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", 
							"Radio241081");
					break;
				case 16:
					// Pause and stop only act when the service holds this playlist and position i
					// is its current track.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// For the current track, playback stops before the saved progress is reset
						// to 0. Other tracks only get their progress reset, which needs the cache
						// service. The rows are redrawn only when something was reset.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(i), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(i), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							// Deletes the cached file, by intent when the cache service is not
							// bound.
							if (audioCacheService == null) {
								Intent intent = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Inflates the controls and list, restores saved fields, reads auto-play extras, then either
	 * starts the playlist manager or builds the playlist at once. The theme is applied last, so
	 * all control views exist when they are tinted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio241081_activity_title);

		// The stub becomes the radio controls layout, and NO_ID keeps the stub's id from replacing
		// the inflated layout's id. If inflation returns nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		} 
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) { 
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) { 
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, so it counts as track info in
			// progress for the load decision below.
			if (pendingItem != null) {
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
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// If we got an extra, queue it up for auto-play after loading the playlist
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh create, so recreating the
			// activity does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification do not start the first track.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		// Kick off the playlist loader
		if (!Radio241081_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Determine if we can expand a playlist
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Radio241081_track_types, 
				R.array.Radio241081_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true; 
				// The maximum age is 86400000 ms (24 hours) normally, and 0 while track info was
				// showing or being fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built from the resource arrays right here
				// and shown without a service round-trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				
				expander.folder = "Radio241081/radio_playlist_89";
				
				expander = expander.addTracks(this, R.array.Radio241081_track_files, 
						R.array.Radio241081_track_titles,
						R.array.Radio241081_track_descriptions, 
						R.array.Radio241081_track_types);

				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		} else {
			// On recreation these flags came from the saved state. Only a fresh create recomputes
			// them.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio241081_track_types, 
					R.array.Radio241081_track_files);
			}
			if (Radio241081_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Lets the volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyTheme(-1);
	}
	
	/**
	 * Dialog 2 shows track information and dialog 3 is the progress dialog shown while it is
	 * fetched. Both are created once and refilled in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		
		switch (id) {
		
		case 2:
			// Track info dialog
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, 
					null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			
			dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag stops the saved state from reopening the dialog
							// after it was closed.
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

		case 3:
			// "Getting track information..." progress dialog
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling ends the fetch and removes the progress dialog so it is rebuilt
					// for the next request. With no fetch running, only the default cancel
					// happens.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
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

	/**
	 * The share item is kept as an always-visible action when sharing is enabled. The refresh item
	 * is kept only when refreshNeeded is set, and a remembered animation request is replayed on
	 * it.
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
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels an unfinished fetch so its callback does not reach a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled cases return true. The shuffle cases leave processed false, so those items also
	 * reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh the playlist
				saveListScroll();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", 
						"Radio241081");
				return true;
		 
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				   
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
				   
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
				   
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
								
			case R.id.share:
				String text = "";
				// With a current track in the service, the share text comes from its now-playing
				// text, skipping the "no track" text, followed by the uri for remote items.
				// Otherwise the playlist's current item is described.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, 
								trackTitle);
						}	
					}
					AudioItem sharedItem = audioService.getCurrentItem();
					if (sharedItem != null) {
						if (sharedItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += sharedItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					} 
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, 
						AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				processed = true;
				break;
		
			case R.id.stop:
				processed = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
				break;
			}
		
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Saves the scroll position and playlist state on every pause and clears the retained mark.
	 */
	@Override
	public void onPause() {
		
		super.onPause();

		saveListScroll();
		
		retained = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each section is hidden when its text is
	 * empty. Dialog 3 starts the fetch that fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// Each showing of dialog 3 starts at most one fetch. Live streams use StreamInfoTask
			// unless their uri matches lastHtmlUrl, in which case unknown stream info is shown at
			// once.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						
						final StreamInfoTask.ResultListener callback = new Radio241081StreamInfoListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamInfo.unknown());
					return;
				}
				pendingItem = item;
				
				final TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo audioInfo) {
						infoTask = null;
						pendingItem = null;
						// Remove the dialog displaying "Getting track information..."
						removeDialog(3);
						
						// A null result falls back to the item title with empty artist, album and
						// year, which hides those sections.
						trackInfoTitle = audioInfo != null && audioInfo.title != null ? audioInfo.title : item.title;
						trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
						trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
						trackInfoYear = audioInfo != null ? audioInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description; 
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
				};
			
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					
					// Assets are read through a file descriptor. If it cannot be opened, dialog 2
					// shows only the item's title and description.
					try {
						String assetPath = item.uri;
						// Without a playlist the default playlist folder is used. A non-empty
						// folder is prefixed to the asset path, as in "folder/track.mp3".
						String folder = playlist != null ? playlist.folder : "Radio241081/radio_playlist_89";
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						
						assetTask.execute(getAssets().openFd(assetPath));
						return;
						
					} catch (IOException e) {
						e.printStackTrace();
						
						infoTask = null;
						pendingItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description; 
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Any item that is not a live stream and not an asset is fetched from its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				infoTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 set the matching ringtone type for the stored track when the first result is
	 * granted. Any other code goes to the superclass. The stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults) {
		
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable playlists, an EXPANDED status expands again and a SAVED status reloads with
	 * the 24-hour maximum age. Other statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if (playlistExpandable) {

			AdManager.refresh();
			
			PlaylistStatus status = Radio241081_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Mark this activity as retained
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the dialog only while it is showing. Otherwise the last
	 * stored value is kept, and it is not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the playback service with START and the cache service, registers the three local
	 * receivers, then redraws the controls. Each step is skipped when already done, so repeated
	 * onStart calls do not bind or register twice.
	 */
	@Override
	public void onStart() {
		
		super.onStart();

		// Set the player type to the user's preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to our service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio241081.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
 
		if (audioServiceReceiver == null) {
			// Register a receiver for the broadcasts we're interested in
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache pass, unbinds, unregisters the receivers, and nulls the cached views so
	 * they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		
		super.onStop();

		if (playlistExpandable && 
			!Radio241081_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the service
		if (serviceBound || serviceBinding) {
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
		stopBlinking();
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * A color of -1 leaves the controls background alone. The text color goes to applyTheme, where
	 * -1 means resolving the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout controlsGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsGroup != null) {
				controlsGroup.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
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
		// Delegates to the shared static checker with the "material" key.
		return navChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio241081_activity_title); 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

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
	 * The Class PlaylistManagerReceiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, with the saved repeat and
		 * shuffle modes, and sync it with the service. Only LOADED saves it again, since the
		 * expand request already asks the manager to save. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before the playlist field is replaced, so it compares the service's
				// playlist with the old one.
				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Radio241081_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					
					refreshList();
					
					savePlaylist();
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					
					updateNowPlaying();
					
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Radio241081_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					
					refreshList();
					
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				stopRefreshAnimation();
			} else if (!"net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the refresh animation. valueOf throws if
				// the status name matches no constant.
				String code = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (code != null) {
					PlaylistStatus err = PlaylistStatus.valueOf(code);
					switch (err) {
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

	/**
	 * The Class AudioServiceReceiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Every broadcast is ignored unless the service holds this playlist. State changes update
		 * the title, buttons, blinking and progress, then redraw every row.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				
				String code = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				
				switch (PlaybackState.valueOf(code)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					// When stopped, the title is cleared unless it already shows the "no track"
					// text.
					if ((statusText != null) && 
						(!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {

				int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setTimeText(TimeFormatter.format(position));
			
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	
				String body = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". A real text is blanked while the service is
				// stopped and the title is something other than "no track".
				if (body == null || body.length() == 0) {
					body = getString(R.string.no_track);
				} else {
					if (audioService != null && 
						audioService.getPlaybackState() == PlaybackState.Stopped && 
						statusText != null && 
						!statusText.equals(getString(R.string.no_track))) {
						body = "";
					}
				}
				setTrackTitle(body);
			
			} else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
	
				String body = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (body != null) {
					setTrackTitle(body);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the cached
	 * files and the audio service's playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Read on every pass, so it must point at a live activity before execute is called.
		 */
		Radio241081 activity;

		/**
		 * Both loops check isCancelled() on every track, so the cancel(true) in onStop ends them
		 * early. A cached file only counts while the file exists. A cached flag without it is
		 * cleared. A DOWNLOADED item that is not flagged gets the flag when it exists, and
		 * otherwise falls back to NONE.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			
			boolean changes = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				
				// QUEUED tracks are only sent for download while NetworkState allows downloads.
				boolean streamingOn = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Unless the service holds this playlist, the active item is
					// AudioItem.empty(), so no track counts as active.
					boolean audioPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeItem = audioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							boolean activeTrack = item.isSameAs(activeItem);
							
							if (activity.audioCacheService.isTracked(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
								
								if (cacheItem.cached) {
									// Clear the flag if the cached file is not available
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackId, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackId, true);
									} else {
										activity.audioCacheService.setItemStatus(trackId, CacheState.NONE);
									}
									changes = true;
								}
								// Read from the CacheItem fetched before the flag updates, so the
								// status checks below see the state as it was at the start of this
								// track.
								CacheState itemStatus = cacheItem.state;
								
								if (streamingOn && itemStatus == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((itemStatus == CacheState.PLAYING || 
									itemStatus == CacheState.STREAMING) && (!audioPlaying || !activeTrack)) {
									// Audio has stopped & is marked as playing, reset the item status
									activity.audioCacheService.setItemStatus(trackId, CacheState.STOPPED);
									changes = true;
								}
							}
							// The active track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves it as it
							// was.
							if (audioPlaying && activeTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackId, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(trackId, CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(trackId, CacheState.PAUSED);
								}
								changes = true;
							}
						}
					}
					
				} else { // No audio service, but we do have a cache service
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							
							if (activity.audioCacheService.isTracked(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
								
								if (cacheItem.cached) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackId, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackId, true);
									} else {
										activity.audioCacheService.setItemStatus(trackId, CacheState.NONE);
									}
								}
								changes = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changes;
		}

		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Redraws the rows only when the pass finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {

			Boolean changes = (Boolean)result;
			if (!isCancelled() && changes && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
