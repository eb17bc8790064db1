/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback runs
 * through AudioService, caching through AudioCacheService, and loading, expanding and saving the
 * playlist through Radio130591_PlaylistManager. The playlist field is the shared state: the audio
 * connection and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts reconcile it with the
 * service's playlist through matches(), and most controls act on the service only when
 * isPlayingPlaylist() says both refer to the same list. onStart binds both services and registers
 * the three local broadcast receivers, and onStop undoes all of it, so the service fields may be
 * null outside that window. Context-menu entries set sounds through a storage and write-settings
 * permission chain, share, download or delete tracks, and ask for track information, which flows
 * from a progress dialog (id 3) through a background lookup into an info dialog (id 2) whose
 * fields survive recreation in the saved-instance bundle.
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

import net.mivorio.dev278432.app406510.AudioService.PlaybackState;
import net.mivorio.dev278432.app406510.CacheItem.CacheState;
import net.mivorio.dev278432.app406510.Playlist.AdvanceMode;
import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistSource;
import net.mivorio.dev278432.app406510.Playlist.RepeatMode;
import net.mivorio.dev278432.app406510.Playlist.ShuffleMode;

public class Radio130591 extends MivorioActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and restored in onCreate, and the receiver compares it with the no_track
	 * string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop for the cache service.
	 */
	private boolean cacheBound;
	/**
	 * Holds the return value of bindService, so a failed bind is retried on the next onStart and
	 * onStop unbinds only a binding that was actually made.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it, and its loop checks isCancelled
	 * between items.
	 */
	private Radio130591.CacheSyncTask cacheTask;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml to decide whether a stream's info must be fetched again, and carried
	 * through the saved-instance bundle. It is volatile because lookups may read it from a
	 * background thread.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resource arrays can be expanded. It decides whether onCreate asks the
	 * playlist manager for a saved file, whether onRestart reloads or re-expands, and whether
	 * onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. Whichever comes second, the
	 * audio connection or updateAdapter, consumes it by playing track 0 if the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the instance is retained across a configuration change and reset on every
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spin asked for before the menu item existed; onCreateOptionsMenu replays
	 * it once the item is found. It is saved in the bundle so a spin survives rotation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession metadataTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColor, which onCreate calls with -1 so they are
	 * resolved from the toolbar theme.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * audioBound follows the connection callbacks. bindRequested is set before bindService is
	 * called, so onStart does not bind a second time while the first connection is still pending,
	 * and onStop unbinds when either flag is set.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	private int toolbarColor;
	/**
	 * These flags gate both which context-menu entries are added and whether the matching cases in
	 * onContextItemSelected act.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * The control views are looked up lazily with findViewById and cached. trackTitleView and
	 * seekBar are cleared in onStop and playTrack, so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Flipped on every blinker tick to alternate the visibility of the time view.
	 */
	private boolean titleVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from lookup callbacks
	 * run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int lastRotationValue = -1;

	// ----- Track info dialog --- //
	int trackInfoScrollY;
	/**
	 * The track-info fields fill dialog 2 through refreshTrackView and are saved and restored
	 * under the "TrackInfo..." bundle keys, so an open dialog shows the same text after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info lookup is pending. A non-null value makes onPrepareDialog(3) start a lookup,
	 * and it is saved as a parcelable so onCreate can treat the lookup as still needed.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while dialog 2 is on screen; cleared by its OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Resource id of the app name, resolved once in onCreate. Share actions use it for the
	 * "listening to" text when no track label can be built.
	 */
	int fallbackTitleId = -1;
	// ------------------------//

	private int autoPlayTrack = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and list position held while a
	 * permission dialog or the settings screen is out. -1 in either means nothing is pending;
	 * every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * On connect the activity either adopts the service's matching playlist or hands its own to
	 * the service, then runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the later null checks on audioService
			// cover an empty reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a non-empty playlist that matches, the
					// activity takes the service's instance, so the current index and playback
					// state shown are the service's own.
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
					// A service with no playlist, or an empty one, receives the activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				// Autoplay may only begin when the service is stopped, or paused on a different
				// list; something playing, or paused on this list, is left alone.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches (audioService.getPlaylist()));
				// A track index from the launch intent wins over the general autoplay. Both flags
				// are cleared so updateAdapter does not repeat the request.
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
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Switches the cache service to the shared cache file, then loads this activity's own
			// cache file if it exists.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio130591_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service is gone, so any metadata session tied to it is dropped.
			metadataTask = null;
		}
	};

	/**
	 * This builds the "listening to" text. For example, title "Song", artist "Band" and year
	 * "1999" give "Song (Band, 1999)", and a shareable item then has a space and its uri appended.
	 * With no title the uri alone is used and nothing is appended. With neither, the result is
	 * empty.
	 */
	private String formatTrackLabel (AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = title + " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				} 
				else {
					trackLabel = title;
				}

				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		// An empty label stays empty instead of becoming a bare "listening to" string, so share
		// callers can detect it and fall back to the app name.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}
	
	
	
	private void setSoundWithPermission (int requestCode, int selectedItem) {
		// The pending values are stored before any check, so the rationale dialog, the permission
		// result or a later activity result can finish the same action.
		pendingRequestCode = requestCode;
		pendingItemIndex = selectedItem;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

			// The rationale path shows an explanation first; its positive button issues the real
			// request with the stored code, and the answer arrives in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio130591.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Negative, or any other button, abandons the pending action.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				showPermissionDialog (title, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With storage permission already granted, codes 1, 2 and 3 map to ringtone,
			// notification and alarm; any other code does nothing. Example:
			// setSoundWithPermission(2, 5) sets item 5 as the notification sound and then clears
			// both pending values.
			switch (requestCode) {
			case 1:
				setAsSound (selectedItem, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
				setAsSound (selectedItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
				setAsSound (selectedItem, RingtoneManager.TYPE_ALARM);
			break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist (long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON playlist if it is no older than
		// maxAgeMilliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, and the latter makes the receiver expand the playlist from resources instead.
		Intent intent = new Intent (
				"net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.LOAD",
				null, this, Radio130591_PlaylistManager.class);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio130591_playlist.json");
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService (intent);
	}


	private void showPermissionDialog (String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) 
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	void showTrackInfo (final AudioItem item, final StreamInfo info) {
		// May be called from a lookup callback off the UI thread. The pending lookup is cleared at
		// once, while the dialog work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post (new Runnable () {
				public void run () {
					// Dismiss any pending progress dialog
					removeDialog (3);

					// unknown() is compared by identity, so only the exact sentinel object counts
					// as "no info".
					boolean foundInfo = (info != null) && (info != StreamInfo.unknown());
					String infoText = "";
					if (foundInfo) {
						String newline = System.getProperty ("line.separator");
						String serverName = info.getSongTitle();
						if (serverName.length() > 0) {
							// With a non-empty song title from the server, the dialog title
							// becomes the item title, a blank line, then the song title.
							trackTitle = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						// Five lines: online or offline from status, current and unique listeners,
						// peak, maximum, then bitrate.
						infoText = getString (info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newline
								+ getString (R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString (R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newline
								+ getString (R.string.metadata_max_listeners,
										info.maxListeners)
								+ newline
								+ getString (R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackTitle = item.title;
					}

					trackShoutcast = infoText;
					// Artist, album and year are blanked so values from an earlier file-based
					// lookup do not show under a stream.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// Opening a fresh info dialog starts the description at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					hasNewHtml (item.uri);
				}
			});
		}
	}

	/** Ends a finished lookup, as showTrackInfo does first, so onSaveInstanceState stops recording it. */
	void clearPendingTrack() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void updateTrackViews() {
		trackInfoScrollY = 0;
	}

	private void setPlaylistOrder(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			Playlist targetPlaylist = audioService.getPlaylist();
			if (targetPlaylist != null) {
				targetPlaylist.shuffleMode = shuffleMode;
			}
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The menu handlers pass null to change the order silently; the toolbar toggle passes a
		// message to toast.
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}
	
	private boolean hasNewHtml (String html) {
		// True for any non-null value that differs from lastHtml. While lastHtml is null, every
		// non-null uri counts as new.
		return html != null && !html.equals (lastHtml);
	}

	private void updatePlayButtons (boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of another list leaves the play button visible.
		boolean showPlaying = isPlaying && isPlayingPlaylist();
		boolean showStopped = !showPlaying;
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (showStopped) {
				playButton.setVisibility (View.VISIBLE);
			}
			else {
				playButton.setVisibility (View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (showStopped) {
				pauseButton.setVisibility (View.GONE);
			}
			else {
				pauseButton.setVisibility (View.VISIBLE);
			}
		}
	}

	private void requestWriteSettings (int actionRequestCode, int positionToEdit) {
		// Used when the app may not yet write system settings. The positive button opens the
		// system write-settings screen for this package with request code 50, and onActivityResult
		// resumes the stored action from there.
		pendingRequestCode = actionRequestCode;
		pendingItemIndex = positionToEdit;
		String title = getString (R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData (Uri.parse ("package:net.mivorio.dev278432.app406510"));
					startActivityForResult (intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Declining abandons the pending sound action.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		showPermissionDialog (title, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	private void showToast (String message) {
		// One Toast object is kept and its text replaced for each message; null or empty messages
		// are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText (message);
				toast.show();
			}
		}
	}

	// Adopts the service's playlist position and state into a newly loaded playlist
	private void inlinedSetPlaylist (Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service is on a list other than the old one but matching the new one,
				// this works out which index of the new list to mark current.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the item at it is the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. Example: service index 3 holds a different item than
					// the one playing, which sits at position 5 of the new list, so 5 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list always takes the service's playback state once the service has any
				// playlist, so the rows show the real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service is bound and a new list exists, except when the
			// service's list did not match the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void stopTimeBlink () {
		// The blinker may stop while the time view is invisible, so it is made visible again
		// explicitly.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink () {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void resetProgress () {
		// Rewinds the visible progress to zero without touching playback.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void applyThemeColor (int color) {
		// -1 means "take the text colour of the toolbar theme"; if that theme attribute is
		// missing, themeColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeId));
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}
		// The accent colour falls back to themeColor and is replaced only when the toolbar theme
		// can supply one.
		accentColor = themeColor;
		int themeId = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, themeId), themeColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour;
		// the title and time texts get the same colour.
		ImageView imageView = (ImageView) findViewById (R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById (R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById (R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById (R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		imageView = (ImageView) findViewById (R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setAsSound (int position, int mode) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and, for ringtones only, telephony on the device. The first failure shows a
		// long toast and stops.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText (this,
								getString (R.string.unable_to_set_live_stream,
										getSoundTypeName (mode)),
										Toast.LENGTH_LONG)
									.show();
					}
					else {
						boolean canSet = true;
						if (!hasTelephony() && (mode == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
							canSet = false;
						}
						if (canSet) {
							// The work is done by SetRingtoneService from the item, the playlist's
							// folder and the RingtoneManager type; it answers with broadcasts that
							// SetRingtoneReceiver receives.
							Intent intent = new Intent (this, SetRingtoneService.class);
							intent.putExtra ("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra ("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", mode);
							startService (intent);
						}
					}
				}
				else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
			}
		}
		else {
			Toast.makeText (this,
					getString (R.string.unable_to_set_no_external_storage,
							getSoundTypeName (mode)),
							Toast.LENGTH_LONG)
						.show();
		}
	}
	
	private void setCurrentTime (String friendlyTime) {
		// The time view is found lazily and may not exist in the layout, in which case nothing is
		// shown.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (friendlyTime);
		}
	}
	
	private void playTrack (int index) {
		// The index is set on the activity's playlist first so the playlist handed to the service
		// below carries it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// The item comes from the adapter; with no adapter or no item at that position nothing is
		// played.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay (false);

				// Playback starts through a start command carrying the track index rather than a
				// direct call.
				Intent intent = new Intent (audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra ("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
				startService (intent);
				// Clearing the cached view makes updateNowPlaying set the title again, because it
				// only writes the title when this view is null.
				trackTitleView = null;
				// If not yet bound, the same intent is used to bind, and onServiceConnected then
				// refreshes the display.
				if (!audioBound) {
					bindRequested = true;
					bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}
	
	private void setTrackTitle (String title) {
		// statusText is updated even when no title view exists, so the text still reaches the
		// saved-instance bundle.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (title);
		}
	}
	
	private String getSoundTypeName (int mode) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		int id;
		switch (mode) {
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
			throw new IllegalArgumentException ("Invalid type: " + mode);
		}
		return getString (id);
	}
	
	private static String getAnalyticsEvent() {
		// Lower-cases the prefix and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void refreshPlaylist() {
		// Re-expands the playlist from the track resource arrays. The expander here adds no
		// tracks; it only sets folder, order, repeat OFF and an id equal to this class's name, and
		// is handed to the manager through its static setter before the service starts.
		Intent intent = new Intent ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio130591_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Radio130591/radio_playlist_92";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist playlist = expander.build();
		Radio130591_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio130591_track_files);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio130591_track_titles);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio130591_track_descriptions);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio130591_track_types);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio130591_playlist.json");
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService (intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}
	
	private void updateAdapter () {
		// Before onCreate has found the list there is nothing to update.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so the list keeps its
		// scroll position and listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter (
					this, this, this, playlist, R.layout.audio_list_row_radio130591));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist (playlist);
			}
		}
		// The scroll position saved by savePlaybackState is applied after every playlist change.
		restoreScroll();
		
		// Without both a playlist and a bound service the pending autoplay waits for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}
		// Same rule as the service connection: an explicit track first, then track 0 for a pending
		// autoplay, each only while the service is stopped or paused on another list.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.matches (audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
				playTrack (autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			boolean sameList = playlist.matches (audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
				playTrack (0);
			}
		}
		else {
			// With nothing pending there is nothing to clear.
			return;
		}
		autoPlayPending = false;
	}

	private SharedPreferences getAppPreferences() {
		// A named preferences file for the shuffle and repeat modes, separate from getPreferences,
		// which holds this activity's scroll and playback state.
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		String savedMode = getAppPreferences().getString("REPEAT_MODE", null);
		// Falls back to OFF when nothing is stored; valueOf throws on a stored name that is not a
		// RepeatMode.
		return savedMode != null ? RepeatMode.valueOf(savedMode) : RepeatMode.OFF;
	}

	private ShuffleMode getDefaultOrder() {
		// The stored PLAYLIST_MODE wins, then the activity's playlist, then the service, then
		// SEQUENTIAL. Because the stored value comes first, the shuffle toggle flips whatever was
		// last stored.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode defaultMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (defaultMode == null) {
			if (playlist != null) {
				defaultMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				defaultMode = audioService.getShuffleMode();
			}
			else {
				defaultMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return defaultMode;
	}
	
	private void restoreScroll() {
		// Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls
		// there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, is saved as
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					// Playback state name and current index are stored alongside the scroll
					// position only when a playlist exists.
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", currentTrack);
					}
					prefsEditor.commit();
				}
			}
		}
	}
	private boolean isPlayingPlaylist () {
		// True only while the service is bound and its playlist matches the activity's playlist;
		// most controls use this to decide whether to talk to the service.
		return (audioService != null) && (playlist != null) && playlist.matches (audioService.getPlaylist());
	}

	private boolean canWriteSettings () {
		// Before API 23 (M) the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private boolean hasTelephony () {
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
		// as a device without a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isStorageMounted()
	{
		String mediaState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mediaState);
	}
	
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in refreshSpinning and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView (refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		// The flag is cleared even without a menu item, so a later menu creation does not start
		// spinning.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView (refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void updateNowPlaying() {
		// Does nothing unless the service plays this activity's playlist.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the cached title view is null, which happens
				// after playTrack, onStop or first use.
				if (trackTitleView == null) {
					setTrackTitle (audioService.getNowPlayingText());
				}
				int timeIndex = audioService.getPosition();
				// A position of -1 means none is known and shows as "0:00".
				if (timeIndex != -1) {
					String timeString = TimeFormatter.format (timeIndex);
					setCurrentTime(timeString);
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && (currentTimeView != null)) {
					// Removing the callback first keeps a single pending progress updater, which
					// then re-posts itself every second while playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);

				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylistFile () {
		// The intent carries only the file name; the playlist itself goes to the manager through
		// its static setter just before the service starts.
		Intent intent = new Intent ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.action.SAVE",
				null, this, Radio130591_PlaylistManager.class);
		intent.putExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				"Radio130591_playlist.json");
		Radio130591_PlaylistManager.setLoadedPlaylist(playlist);
		startService (intent);
	}



	// ----- Interface handling methods ---- //
	
	@Override
	public void onItemClick(int position) {
		// Negative positions come from rows with no valid adapter position and are ignored.
		if (position < 0)
			return;
		
		playTrack (position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent ("Radio", "Play", "Radio130591");
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, int position) {
		// The info entry is added only for a real item; the ringtone entry also needs telephony on
		// the device.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add (6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add (1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add (2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add (3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add (4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		// Both analytics strings identify this screen.
		return getString(R.string.Radio130591_activity_title);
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
	public String[] getParentClassNamesArray () {
		// Class names of the activities this one may return to.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. The result code is not used;
		// the permission is checked again directly.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Granted: the stored action continues through setSoundWithPermission, which may
				// still ask for storage permission. Example: pending (1, 4) sets item 4 as the
				// ringtone once storage access is also granted.
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1) {
					setSoundWithPermission (pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				// Still not allowed, so the stored action is dropped.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
			
		default:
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
		// Routes the control buttons and the shuffle and repeat indicators by view id.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts at its current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent intent = new Intent (audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService (intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent ("Radio", "Play", "Radio130591");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService (new Intent (audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService (new Intent (audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it skips; otherwise only the list's selection
				// moves and the rows redraw, with no audio started.
				if (isPlayingPlaylist()) {
					startService (new Intent (audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService (new Intent (audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				ShuffleMode defaultMode = getDefaultOrder();
				// SEQUENTIAL turns shuffle on; any other stored order turns it off.
				if (defaultMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(ShuffleMode.SHUFFLE,
							getString (R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistOrder(ShuffleMode.SEQUENTIAL,
							getString (R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A null repeat mode counts as OFF. The cycle is OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF.
				RepeatMode defaultMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : RepeatMode.OFF;
				switch (defaultMode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedItem = item.getItemId();
		// An item id of -1 carries no list position, so the base class handles it.
		if (selectedItem == -1)
			return super.onContextItemSelected(item);
		
		// Item ids are list positions (see onCreateContextMenu), and group ids pick the action: 6
		// info, 1 to 3 sounds, 4 share, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 12
		// download, 13 cancel download, 19 delete, 11 download and play.
		switch (item.getGroupId()) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					// Setting trackInfoItem before showDialog(3) is what makes onPrepareDialog(3)
					// start the lookup for this item.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
			
		case 1:
			if (canSetRingtone) {
				// Without write-settings permission the settings screen comes first; with it, the
				// storage permission step follows.
				if (canWriteSettings()) {
					setSoundWithPermission (1, selectedItem);
				}
				else {
					requestWriteSettings (1, selectedItem);
				}
			}
			break;
			
		case 2:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission (2, selectedItem);
				}
				else {
					requestWriteSettings (2, selectedItem);
				}
			}
			break;
			
		case 3:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setSoundWithPermission (3, selectedItem);
				}
				else {
					requestWriteSettings (3, selectedItem);
				}
			}
			break;
			
		case 14:
		case 15:
			// Both play groups start the chosen row.
			playTrack (selectedItem);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent ("Radio", "Play", "Radio130591");
			break;
			
		case 4:
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null) {
						// An empty label falls back to "listening to" with the app name.
						String textToShare = formatTrackLabel (audioItem);
						if (textToShare.length() == 0) {
							textToShare = getString (R.string.listening_to,
									AppUtils.getAppName (this, fallbackTitleId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
					}
					else {
						Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
					}
				}
				else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current track of the list the
					// service is playing.
					boolean isPlayingTrack = playlist.matches (audioService.getPlaylist()) && 
							playlist.isCurrentIndex (selectedItem);
					if (isPlayingTrack) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay (false);
						Intent intent = new Intent (audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.matches (audioService.getPlaylist()) && 
							playlist.isCurrentIndex (selectedItem);
					if (isPlayingTrack) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay (false);
						Intent intent = new Intent (audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				if (audioService != null && playlist != null) {
					// The current, playing row is stopped and its saved progress zeroed; any other
					// row only has its progress zeroed, which needs the cache service.
					boolean isSameList = playlist.matches (audioService.getPlaylist());
					boolean doUpdate = false;
					if (isSameList && playlist.isCurrentIndex (selectedItem)) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay (false);
						audioService.stopPlayback();
						if (cacheService != null) {
							String trackUri = playlist.getUri(selectedItem);
							cacheService.setItemProgress(trackUri, 0);
						}
						doUpdate = true;
					}
					else if (cacheService != null) {
						String trackUri = playlist.getUri(selectedItem);
						cacheService.setItemProgress(trackUri, 0);
						doUpdate = true;
					}
					// The rows redraw only when something changed.
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;
			
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				// Downloads apply only to downloadable items that are not live streams. Without a
				// bound cache service the request goes through a start command with AUTOPLAY
				// false.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent ("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra ("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						intent.putExtra ("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						startService (intent);
					}
					else {
						cacheService.downloadDefault(audioItem.uri);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the request is ignored.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					// Deletion goes through a start command when the cache service is not bound.
					if (cacheService == null) {
						Intent intent = new Intent ("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra ("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService (intent);
					}
					else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
			
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// The play intent carries the track index, player type STREAM_MUSIC, the playlist id, the
					// manager action prefix and a PendingIntent that loads the saved playlist
					// file.
					int playCode = RequestCodes.next();
					Playlist targetList = playlist;
					String cacheRef = audioItem.title;
					Intent intent = new Intent ("net.mivorio.dev278432.app406510.audio.action.PLAY", null,
							this, AudioService.class);
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", selectedItem);
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					if (targetList != null) {
						intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", targetList.id);
					}
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
							Radio130591_PlaylistManager.getActionPrefix());
					if (cacheRef != null && !cacheRef.isEmpty()) {
						intent.putExtra ("net.mivorio.dev278432.app406510.extra.TITLE", cacheRef);
					}
					Intent managerIntent = Radio130591_PlaylistManager.createLoadIntent(this, "Radio130591_playlist.json");
					PendingIntent pending = PendingIntent.getService (this, RequestCodes.next(), managerIntent, 0);
					intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", pending);
					PendingIntent pi = PendingIntent.getService (this, playCode, intent, 0);
					// Without a PendingIntent nothing is downloaded and the user sees an error
					// toast.
					if (pi != null) {
						if (cacheService != null) {
							cacheService.downloadFile (audioItem.uri, false, true, pi);
						}
						else {
							intent = new Intent ("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra ("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							intent.putExtra ("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
							intent.putExtra ("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pi);
							startService (intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent ("Radio", "Play", "Radio130591");
					}
					else {
						Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
			
		}
		return true;
	}
	
	// ----------- /interface handling methods ----- //

	// --------------- Inner classes --------------- //

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are received and ignored.
			String actionName = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
				// Nothing to do
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(actionName)) {
				// Nothing to do
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's load, expand, save and error broadcasts.
			String actionName = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist; true also when the service has no list.
				boolean isValidPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches (playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getDefaultOrder();
				Playlist newPlaylist = Radio130591_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A freshly loaded playlist takes the stored repeat mode and the default
					// order, whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service's position is adopted first, then the adapter
					// shows it, then the file is saved with the applied modes.
					inlinedSetPlaylist(playlist);
					updateAdapter();
					savePlaylistFile();
					// When the service had no list or was on the old one, it moves to the new
					// list.
					if (isValidPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updateNowPlaying();
					// A paused service on this list starts the blinking time display at once.
					if ((audioService != null) &&
							isPlayingPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				refreshPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				// Same steps as a load, but without saving, since the manager saves after
				// expanding, and the refresh spinner stops afterwards.
				boolean isValidPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches (playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getDefaultOrder();
				Playlist newPlaylist = Radio130591_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					inlinedSetPlaylist(playlist);
					updateAdapter();
					if (isValidPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshAction();
			}
			else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
				// Playlist was saved okay
			}
			else if ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String errorString = intent.getStringExtra ("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus id = PlaylistStatus.valueOf(errorString);
					switch (id) {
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

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so they do not change this screen's
			// controls.
			boolean isCurrent = isPlayingPlaylist();
			if (!isCurrent) {
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra ("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra ("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (PlaybackState.valueOf(stateName)) {
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopTimeBlink();
					// A stop blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle ("");
					}
					break;
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayButtons(false);
					// Paused shows the play button and blinks the time.
					startTimeBlink();
					break;
				case Preparing:
					if (audioService != null) {
						// Preparing shows the new title and the pause button, and rewinds the
						// visible progress.
						setTrackTitle (audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Rows redraw after each state change so their status follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					// Without a seek bar only the time text follows the position.
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra ("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title already holds something other than no_track.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString (R.string.no_track);
				}
				else {
					if ((audioService != null)
							&& (audioService.getPlaybackState() == PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (message != null) {
					// Errors replace the title; a missing message leaves it unchanged.
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with live playback,
	 * and returns whether any record changed so the list can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio130591 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updateView) {
			// A cancelled task, or one with nothing changed, leaves the list alone.
			if (!isCancelled() && updateView && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... arg) {
			boolean updateAdapter = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Storage and network are read once per run, before the loop.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean isOnline = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isSameAudioPlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// Get a copy of the current track, for checks below.
					AudioItem currentTrack = (isSameAudioPlaylist) ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					// The loop stops early once the task is cancelled.
					int itemCount = activity.playlist.size();
	
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
						// Only items the cache service already tracks are checked against the
						// disk.
						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(itemUri);
							if (cacheItem.cached) {
								// Without storage this is always false, so pinned items lose their
								// flag. Otherwise they keep it only if a non-empty cache key names an
								// existing file.
								boolean cached = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService
												.getCachedPath(cacheItem.fileName)))
												.exists();
								if (!cached) {
									activity.cacheService.setItemFlag(itemUri,
											false);
									updateAdapter = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								// A downloaded item whose file exists gets its
								// flag set. Otherwise its state drops to NONE.
								boolean cached = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService
												.getCachedPath(cacheItem.fileName)))
												.exists();
								if (cached) {
									activity.cacheService.setItemFlag(itemUri,
											true);
								}
								else {
									activity.cacheService.setItemStatus(itemUri,
											CacheState.NONE);
								}
								updateAdapter = true;
							}
							CacheState state = cacheItem.state;
							// Queued items are downloaded again once online, if they are
							// downloadable and not live.
							if (isOnline && state == CacheState.QUEUED) {
								boolean isDownloadable = audioItem
										.isDownloadable()
										&& !audioItem.type.isLiveStream();
								if (isDownloadable) {
									activity.cacheService
											.downloadDefault(audioItem.uri);
								}
							}
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isSameAudioPlaylist || !isCurrentTrack)) {
								// A PLAYING or STREAMING status left on an item that is no longer
								// current becomes STOPPED.
								activity.cacheService.setItemStatus(itemUri,
										CacheState.STOPPED);
								updateAdapter = true;
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isSameAudioPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(itemUri,
											CacheState.STREAMING);
								}
								else {
									activity.cacheService.setItemStatus(itemUri,
											CacheState.PLAYING);
								}
								updateAdapter = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(itemUri,
										CacheState.PAUSED);
								updateAdapter = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the disk checks run; queued and playing
					// states are left as they are.
					int itemCount = activity.playlist.size();
	
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(itemUri);
							if (cacheItem.cached) {
								boolean cached = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService
												.getCachedPath(cacheItem.fileName)))
												.exists();
								if (!cached) {
									activity.cacheService.setItemFlag(itemUri,
											false);
									updateAdapter = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean cached = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService
												.getCachedPath(cacheItem.fileName)))
												.exists();
								if (cached) {
									activity.cacheService.setItemFlag(itemUri,
											true);
								}
								else {
									activity.cacheService.setItemStatus(itemUri,
											CacheState.NONE);
								}
								updateAdapter = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updateAdapter;
		}
	}
	
	// ----------- /Inner classes -------------- //

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Builds the controls and list, restores dialog and refresh state, decides on autoplay,
		// then obtains the playlist either from the manager or directly from resources.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio130591_activity_title);
		ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
		if (controlView != null) {
			// The controls layout is inflated into the stub; a null result hides the stub.
			controlView.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep the id of its own root view.
			controlView.setInflatedId(View.NO_ID);
			View tempView = controlView.inflate();
			if (tempView == null) {
				controlView.setVisibility(View.GONE);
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
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1) {
			fallbackTitleId = AppUtils.getAppNameResId (this);
		}
		
		boolean needsInfo = false;
		Intent intent;
		boolean fromNotification = false;
		if (savedInstanceState != null) {
			// needsInfo is also set when a lookup was pending, so the playlist load below skips
			// the cached file's age limit.
			needsInfo = showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString ("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (trackInfoItem != null) {
				needsInfo = true;
			}
			trackTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackYear = savedInstanceState.getString ("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// The launch intent's track index is read only on a fresh start, so rotation does
				// not replay it.
				autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra ("fromNotification", false);
		}
		// Autoplay is pending only on a fresh start that did not come from a notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		if (!Radio130591_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio130591_track_types, R.array.Radio130591_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60000 ms is one day (86,400,000 ms). A restored info dialog forces a
				// max age of 0 instead.
				loadPlaylist(!showingTrackInfo && !needsInfo ? 24 * 60 * 60000L : 0L);
			}
			else {
				// A playlist that cannot be expanded is built right away from the four resource
				// arrays and shown without the manager.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.folder = "Radio130591/radio_playlist_92";
				expander = expander.addTracks(this,
						R.array.Radio130591_track_files,
						R.array.Radio130591_track_titles,
						R.array.Radio130591_track_descriptions,
						R.array.Radio130591_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultOrder();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy its broadcast will deliver the playlist, so only the flags
			// are set and the spinner shown if it is expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio130591_track_types, R.array.Radio130591_track_files);
			}
			if (Radio130591_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd (this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current rotation is stored for later comparison.
		WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// -1 makes applyThemeColor read the colour from the toolbar theme.
		applyThemeColor (-1);
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 keeps its inflated view in trackInfoView so refreshTrackView and
		// onSaveInstanceState can reach it; OK and cancel both mark it closed.
		case 2:
			trackInfoView = LayoutInflater.from (Radio130591.this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder (Radio130591.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		case 3:
			// Dialog 3 is the indeterminate wait shown while a lookup runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage( getString(R.string.getting_track_info) );
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops a running lookup and clears its pending state, so
							// the saved bundle no longer records it.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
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
	 * Writes the position to the seek bar and time text, then re-posts itself every second while
	 * playing; once playback stops it ends.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime (TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Each tick flips the time view between visible and invisible; it runs while playback is
	 * paused.
	 */
	private Blinker titleBlinker = new Blinker (new Runnable(){
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ?
						View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced onto the toolbar; when sharing is off it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a spin requested earlier is
		// replayed now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu (inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad when the base class signals a delayed load.
		AdManager.loadContentAd (this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// A running lookup is cancelled so its callback does not post dialog work after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Drops the service reference; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This menu action always answers with the no_current_track toast.
			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		break;

		case R.id.refresh:
			// Saving the scroll position first lets restoreScroll return to it after the
			// re-expanded playlist arrives.
			savePlaybackState();
			refreshPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent ("Radio", "Refresh", "Radio130591");
			handled = true;
		break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String textToShare = "";
			// Share text comes from the service's now-playing text plus the uri of a remote item,
			// else the current playlist item's label, else the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService
						.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals (getString (R.string.no_track))) {
					textToShare = getString (R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				textToShare = formatTrackLabel (audioItem);
			}
			if (textToShare.length() == 0) {
				textToShare = getString (R.string.listening_to,
						AppUtils.getAppName (this, fallbackTitleId));
			}
			Intent intent = new Intent(
					android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					textToShare);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			// The two shuffle cases leave handled false, so the base class also receives them.
			setPlaylistOrder(mode, null);
			break;

		case R.id.shuffle_mode_on:
			mode = ShuffleMode.SHUFFLE;
			setPlaylistOrder(mode, null);
			break;

		case R.id.stop:
			// Stop is reported as handled even when no service is bound.
			if (audioService != null) {
				Intent stopIntent = new Intent (audioService.getStopAction(),
						null, this, audioService.getClass());
				startService (stopIntent);
			}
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
		// Saves scroll and playback state on every pause.
		savePlaybackState();
		retainingInstance = false;
	}
	

	@Override
	protected void onPrepareDialog (int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Dialog 3 starts the lookup for trackInfoItem; each path ends by showing dialog 2 or by
		// removing dialog 3.
		case 3: {
			final AudioItem requestedItem = trackInfoItem;
			if (requestedItem != null) {
				// For a live stream, a uri that differs from lastHtml starts a StreamInfoTask; an
				// unchanged uri goes straight to showTrackInfo with the unknown sentinel.
				if (requestedItem.type.isLiveStream()) {
					if (hasNewHtml (requestedItem.uri)) {
						trackInfoItem = requestedItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask (new Radio130591StreamInfoListener (this, requestedItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute (new String[] {requestedItem.uri});
						return;
					}
					showTrackInfo (requestedItem, StreamInfo.unknown());
					return;
				}
				trackInfoItem = requestedItem;
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// A null TrackInfo leaves every tag null, and the title then falls back to
						// the item's own title.
						final String title = (trackInfo != null) ? trackInfo.title : null;
						final String album = (trackInfo != null) ? trackInfo.album : null;
						final String artist = (trackInfo != null) ? trackInfo.artist : null;
						final String year = (trackInfo != null) ? trackInfo.year : null;
						// Cleared before posting so a save during the post does not record a
						// finished lookup.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post (new Runnable () {
								public void run () {
									removeDialog (3);
									trackTitle = title != null && title.length() > 0 ? title : requestedItem.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = requestedItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog (2);
								}
							});
						}
					}
				};
				if (requestedItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask (tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = requestedItem.uri;
						// Asset paths are folder + "/" + uri, using the playlist's folder or the
						// default folder; an empty folder leaves the bare uri.
						String folder = playlist != null ? playlist.folder : "Radio130591/radio_playlist_92";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute (new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						// When the asset cannot be opened the wait dialog is removed and no info
						// dialog appears.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post (new Runnable () {
								public void run () {
									removeDialog (3);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read from their uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask (tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute (new String[] {requestedItem.uri});
				return;
			}
			// No item is pending, so the wait dialog is removed in a later message, after the
			// current showDialog call has returned.
			if (handler != null) {
				handler.post (new Runnable () {
					public void run () {
						removeDialog (3);
					}
				});
			}
		}
		break;

		case 2:
			// Dialog 2 is refilled from the stored fields each time it is shown.
			refreshTrackView();
		break;
		}
	}

	/** Dialog 2 shows the track fields; onPrepareDialog(2) and the track info pieces call this. */
	void refreshTrackView() {
			// Nothing is filled unless the info dialog is open and its view exists. Each section
			// below shows its heading, rule line and text when its field is non-empty and hides
			// all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (textView != null) {
					String trackTitle = "";
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						trackTitle = this.trackTitle;
					}
					else {
						// An empty title shows the track_has_no_title text instead.
						trackTitle = getString (R.string.track_has_no_title);
					}
					textView.setText (trackTitle);
				}

				View heading = null, line = null;
				textView = null;
				heading = trackInfoView.findViewById (R.id.artist_heading);
				line = trackInfoView.findViewById (R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (textView != null) {
						textView.setText (trackArtist);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (textView != null) {
						textView.setVisibility (View.GONE);
					}
				}

				heading = null; line = null;
				textView = null;
				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				textView = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (textView != null) {
						textView.setText (trackAlbum);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (textView != null) {
						textView.setVisibility (View.GONE);
					}
				}

				heading = null; line = null;
				textView = null;
				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				textView = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (textView != null) {
						textView.setText (trackYear);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (textView != null) {
						textView.setVisibility (View.GONE);
					}
				}

				heading = null; line = null;
				textView = null;
				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (textView != null) {
						textView.setText (trackShoutcast);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (textView != null) {
						textView.setVisibility (View.GONE);
					}
				}

				heading = null; line = null;
				textView = null;
				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				textView = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (textView != null) {
						textView.setText (trackDescription);
						textView.setVisibility (View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after the new description text
							// has been laid out; an immediate scrollTo would clamp against the old
							// height.
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});				            
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (textView != null) {
						textView.setVisibility (View.GONE);
					}
				}

			}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu (menu);
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 finish the stored sound action once storage permission is granted; a denial
		// does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound (pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// On return, an expandable list is refreshed from whatever the manager last did: EXPANDED
		// re-expands, SAVED reloads the file if under a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio130591_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (24 * 60 * 60000);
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
	 * Marks that this instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The return value still comes from the base class.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState (state);
		
		// A pending lookup is saved so onCreate knows info is still needed.
		if (trackInfoItem != null) {
			state.putParcelable ("GettingTrackInfo", trackInfoItem);
		}

		state.putString ("LastBad7Html", lastHtml);

		state.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is read from the live view only while the dialog is showing; the bundle
		// keys must match those read in onCreate.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById (R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString ("TrackInfoTitle", trackTitle);
		state.putString ("TrackInfoAlbum", trackAlbum);
		state.putString ("TrackInfoArtist", trackArtist);
		state.putString ("TrackInfoYear", trackYear);
		state.putString ("TrackInfoShoutcast", trackShoutcast);
		state.putString ("TrackInfoDescription", trackDescription);
		state.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean ("NeedRefreshAction", refreshNeeded);
		state.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		state.putString ("StatusText", statusText);
	}

	@Override
	public void onStart() {

		super.onStart();
		// The player type preference is read again each time the activity becomes visible.
		sourceMode = PodcastPreferences.getPlayerType(this);
		// One bind at a time: bindRequested blocks a second bind while the first is still
		// connecting.
		if (!audioBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent ("net.mivorio.dev278432.app406510.audio.action.START",
					null, this, AudioService.class);
			// Player type STREAM_MUSIC is the same value set on audioService.playerType throughout this
			// class.
			intent.putExtra ("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// The cache bind is attempted once per start; its result is stored so onStop unbinds
			// only a real binding.
			cacheBindRequested = bindService(new Intent ("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio130591.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		/* ---- Start ---- */
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only if onStop has cleared the previous one,
			// so none is registered twice.
			IntentFilter audioFilter = new IntentFilter ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			audioFilter.addAction ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			audioFilter.addAction ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			audioFilter.addAction ("net.mivorio.dev278432.app406510.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction ("net.mivorio.dev278432.app406510.Radio130591.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		/* ---- /Start ---- */

		updateNowPlaying();
	}

	@Override
	public void onStop() {

		super.onStop();
		
		// The playlist file is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio130591_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested covers a bind whose connection has not arrived yet, which must still be
		// unbound.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			// onServiceDisconnected is not called after unbindService, so the cache fields are
			// reset here.
			cacheService = null;
		}
		
		/* ---- Stop ---- */
		if (audioServiceReceiver != null) {
			// Unregistered and cleared so onStart registers fresh receivers.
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
		/* ---- /Stop ---- */
		stopTimeBlink();
		// Cached views are dropped so they are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		// The activity's layout is audio_main, into which onCreate inflates the controls.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady (int primaryColor, int themeMode) {
		// -1 means no primary colour was supplied, and the controls bar keeps its background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeMode);
	}

	@Override
	protected void onUserLeaveHint () {
	}

}
