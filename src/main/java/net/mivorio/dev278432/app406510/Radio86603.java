/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, with
 * per-track actions for track info, sharing, setting sounds and audio-cache downloads. The
 * playlist is built in one of two ways. It is built straight from four resource arrays, or, when
 * the arrays need expanding, Radio86603_PlaylistManager loads, expands or saves it as a JSON file
 * and reports back through local broadcasts. PlaylistManagerReceiver then swaps in the new list
 * and reconciles it with the service's list. onStart binds the player and cache services and
 * registers three receivers, onStop undoes each of these, and the player's broadcasts keep the
 * title, time text, play/pause buttons and blinking pause display current. Ringtone-style actions
 * pass through write-settings and storage permission steps, with pendingRequestCode and
 * pendingRequestType carrying the request across dialogs and result callbacks.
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
 * Serves as click listener for the control buttons and as the item-click and context-menu listener
 * handed to PlaylistAdapter, so row taps reach playTrack and long-press menus reach
 * onCreateContextMenu and onContextItemSelected.
 */
public class Radio86603 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by all instances; only isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 marks "not resolved yet"; onCreate replaces it with AppUtils.getAppNameResId, and the
	 * value is later passed to AppUtils.getAppName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Vertical scroll offset of the track-info dialog; onSaveInstanceState captures it while the
	 * dialog is open, onCreate restores it, updateTrackInfoUi applies it, and showTrackInfo resets
	 * it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Text blocks shown by dialog 2; filled by showTrackInfo for streams or by
	 * Radio86603TrackInfoCallback for files, and written to and read from the saved state so a
	 * rotated dialog shows the same text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable so onCreate can tell that a fetch was in progress, and every success or failure
	 * path sets it back to null.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last stream whose info page came back missing or bad; hasNewHtml compares against
	 * it so a repeat request shows StreamInfo.unknown() at once. Marked volatile so a write from
	 * the task's error callback is seen by readers on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be open; its OK and cancel listeners clear it, and it gates
	 * updateTrackInfoUi, the scroll capture in onSaveInstanceState and the playlist age limit
	 * chosen in onCreate.
	 */
	boolean showingTrackInfo;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * The action being requested (1 ringtone, 2 notification, 3 alarm), which is also used as the
	 * permission request code; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index belonging to pendingRequestCode; each dialog exit, permission result and
	 * completed request sets both back to -1.
	 */
	private int pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the previous
	 * one instead of queueing behind it.
	 */
	private Toast toast = null;

	// Color theme values
	private int toolbarTint = -536870913;
	/**
	 * Starting tints until applyToolbarTheme resolves them from the theme or from a toolbar
	 * swatch.
	 */
	private int secondaryTint = -536870913;
	/**
	 * Vibrant swatch colour stored by onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarColor;

	// Player service properties
	private AudioService audioService;
	/**
	 * audioService is taken from the binder in playerConnection and becomes null again only in
	 * onDestroy; serviceBound mirrors the connection callbacks.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is issued until onStop, so onStart and playTrack do not
	 * bind twice and onStop knows an unbind is owed even before the connection arrives.
	 */
	private boolean serviceStarting = false;
	/**
	 * A fresh launch that did not come from a notification asks to start playing track 0;
	 * whichever of onServiceConnected or refreshList first has both a playlist and a service
	 * consumes this request.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
	 * precedence over autoPlayOnStart and is cleared once consumed.
	 */
	private int autoPlayTrack = -1;

	// Playlist properties
	private boolean playlistIsExpandable;
	/**
	 * playlistIsExpandable decides whether the list comes from the playlist manager or is built
	 * directly, and whether the refresh item, save-on-stop and restart reload apply. playlist may
	 * be replaced by the service's own instance when the two match, so both then share one object.
	 */
	private Playlist playlist;

	// UI view properties
	private static boolean enabled = true;
	/**
	 * Used to register the three receivers in onStart and to unregister them in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Views below are looked up lazily on first use and some are set back to null in onStop or
	 * playTrack to force a fresh lookup.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Inflated by onCreateDialog for dialog 2; updateTrackInfoUi and onSaveInstanceState read from
	 * it.
	 */
	private View trackInfoView;
	/**
	 * Null when the refresh action was removed or the menu is not created yet;
	 * startRefreshAnimation then only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	// Checked when building and handling the track context menu
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry; as initialised
	 * here all three are false.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Share entries of the context menu and the options menu
	private boolean shareAllowed = true;
	/**
	 * shareAllowed controls the per-track share entry, shareMenuEnabled the share item in the
	 * options menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it, and it is kept across recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Current phase of the pause blink, flipped by blinkScheduler on each run.
	 */
	private boolean progressVisible = false;
	/**
	 * Bound to the thread that constructs the activity, which is the main thread; task callbacks
	 * post dialog and toast work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	private CacheSession cacheBinding;

	/**
	 * Last text passed to setTrackTitle; saved and restored, and compared with the no_track string
	 * to decide whether the title should be blanked when playback stops.
	 */
	private String statusText;
	/**
	 * Set when the cache service connects and cleared in onStop; most context-menu cache actions
	 * fall back to sending intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Holds bindService's return value, so onStop unbinds only a bind that was accepted and a
	 * refused bind is retried on the next onStart.
	 */
	private boolean cacheBindRequested;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, resumes the pause blink,
		// reconciles playlists and then handles any pending autoplay, in that order.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerState();

			// A service already paused on this playlist gets the blinking time display straight
			// away.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkScheduler != null) {
						blinkScheduler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding no playlist, or an empty one, simply adopts this activity's
				// list, without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, its instance is adopted
					// so current index and state are shared, and the adapter is pointed at it too.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				}

				// && binds tighter than ||, so this reads stopped OR (paused AND on another
				// playlist); reopening the screen while paused on this playlist therefore does not
				// restart playback.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// Both autoplay flags are cleared whether or not playback started, so the request
				// is used up here and refreshList will not repeat it.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache file as the current file first, then loads this screen's own
		// cache file if it exists.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio86603_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			// Clears both the bound flag and cacheBinding once the cache service goes away.
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Builds share text from a track: the title, then album, artist and year in parentheses, then
	 * the uri for remote tracks. The variable album accumulates the whole text while genre holds
	 * track.album. Example: title "Morning", album "Jazz", empty artist, year "1999", remote uri
	 * "s1" gives "Morning (Jazz, 1999) s1", wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String album = "";
		if (track != null) {
			album = track.title;
			// With no title, the uri alone is used, with no details and no second copy of the uri;
			// if the uri is empty too, the result is "" and is returned unwrapped.
			if (album == null || album.length() <= 0) {
				album = track.uri;
				if (album != null && album.length() > 0) {
					album = track.uri;
				} else {
					album = "";
				}
			} else {
				String genre = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one detail is non-empty, and commas go
				// only between details that are present.
				if (hasGenre || hasArtist || hasYear) {
					album += " (";
					if (hasGenre) {
						album += genre;
						if (hasArtist) {
							album += ", " + artist;
						}

						if (hasYear) {
							album += ", " + year;
						}
					} else if (hasArtist) {
						album += artist;
						if (hasYear) {
							album += ", " + year;
						}
					} else if (hasYear) {
						album += year;
					}

					album += ")";
				}

				// The uri is appended after a space for remote tracks; the space is skipped only
				// when nothing precedes it.
				if (track.isRemote()) {
					if (album.length() > 0) {
						album += " ";
					}

					album += track.uri;
				}
			}
		}

		// The result is wrapped in the listening_to format unless the body is empty.
		if (album.length() > 0) {
			album = getString(R.string.listening_to, album);
		}

		return album;
	}

	private static String getEventName() {
		// Returns "radio_event", built by lower-casing and joining the two parts.
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Runs the storage step for a set-sound action. Actions 1, 2 and 3 map to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM. The action and track are stored first so that the
	 * rationale dialog and onRequestPermissionsResult can find them. With the permission already
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestStorageAndSetRingtone(final int action, int trackIndex) {
		pendingRequestCode = action;
		pendingRequestType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored action doubles as the request code, which
								// onRequestPermissionsResult switches on to pick the sound type.
								ActivityCompat
										.requestPermissions(Radio86603.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
								break;
							// The negative button and any other button abandon the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				// Dismissing the dialog with back abandons the request the same way as the
				// negative button.
				DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showPermissionDialog(text, ok, canceller);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			}
		} else {
			// An action outside 1 to 3 starts nothing but still clears the pending values below.
			switch (action) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks Radio86603_PlaylistManager to load the saved JSON playlist with an age limit in
	 * milliseconds (86400000, one day, or 0). The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.LOAD", null, this, Radio86603_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "FILENAME", "Radio86603_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The same listener serves both buttons, so each listener's switch on which tells them apart;
	 * cancelListener covers back or outside taps.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener action,
									  DialogInterface.OnCancelListener cancelAction) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
	}

	/**
	 * Completion path for stream info. The request state is cleared at once, and the dialog work
	 * is posted through handler so it runs on the main thread whatever thread delivered the
	 * result. It removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose
	 * onPrepareDialog copies them into the views.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					String shoutcast;
					// unknown() is compared by identity, so only that shared instance counts as
					// "no information"; in that case the dialog shows just the title and
					// description.
					if (info != null && info != StreamInfo.unknown()) {
						if (info.getSongTitle().length() > 0) {
							// A known song title follows the station title after a blank line.
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so these are emptied and
					// updateTrackInfoUi hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/** Clears the request first, as showTrackInfo does. */
	void resetTrackInfo() {
		infoTask = null;
		gettingTrackItem = null;
	}

	/** New trackInfo fields are shown from the top, as showTrackInfo does once they are set. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Writes the mode to both the activity's list and the service's list, which may be the same
	 * object, and persists it under PLAYLIST_MODE with a synchronous commit; getPlaylistMode reads
	 * it back first. Menu callers pass a null message to stay silent.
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

		SharedPreferences prefs = getAudioPreferences();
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
	 * Sets the mode on the service through setRepeatMode and on the activity's list directly, then
	 * persists it under REPEAT_MODE, which PlaylistManagerReceiver reapplies to every newly loaded
	 * list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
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

	/**
	 * The pause button shows only when playing on the playlist the service holds; in every other
	 * case the play button shows, so exactly one of the two is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPlay = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or a missing medium gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * True for a non-null uri that differs from the last failed one; a null uri gives false.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult picks the flow up again with the stored action and track.
	 */
	private void requestWriteSettingsPermission(int action, int trackIndex) {
		pendingRequestCode = action;
		pendingRequestType = trackIndex;
		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showPermissionDialog(text, ok, canceller);
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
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

	// Moves the service to the new playlist, keeping its current track when possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new list exist.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			// A service with no playlist skips the reconciliation and is simply handed the new
			// list.
			if (current != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's list and does not match the
				// new one either, the service is left untouched.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}

					// When the service's own index no longer points at the item being played, the
					// item is searched for in the new list by identity and then by uri. Example:
					// playing the track at 4 in the old list, found at 6 in the new one, gives 6.
					int currentPosition = current.getCurrentIndex();
					if (currentPosition == -1
							|| !AudioItem.areSame(current.getItem(currentPosition), audioService.getCurrentItem())) {
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null) {
							currentPosition = newPlaylist.indexOf(playing);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUri(playing.uri);
							}
						} else {
							currentPosition = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's own current index as
					// it was.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}

				// Copying the playback state lets the new list report what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void setTimeText(String text) {
		// The view is looked up on first use and reused afterwards.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Tints the control icons and text. A colour of -1 means "use the theme": the text colour of
	 * the toolbar_theme context is used, and when that attribute is missing the previous tint is
	 * kept. secondaryTint is the theme's accent colour, falling back to toolbarTint.
	 */
	private void applyToolbarTheme(int color) {
		int attr;
		if (color == -1) {
			attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				this.toolbarTint = textColor;
			}
		} else {
			this.toolbarTint = color;
		}

		this.secondaryTint = this.toolbarTint;
		attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.toolbarTint);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN replaces the icon's colour while keeping its shape.
			playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarTint);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarTint);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, the device has telephony. Each failure shows its
	 * own long toast. On success it starts SetRingtoneService with the item, the playlist folder
	 * and the sound type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String s = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				String s = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the saved state still carries
		// the text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the playlist's current index and takes the item from the adapter, so the adapter must
	 * show the same list. It hands the list to the service and starts playback with a
	 * started-service intent, which keeps the service running independent of the binding.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView is used without a null check, so this must run after onCreate has set it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updatePlayerState look it up again and set the
			// title from the service's now-playing text.
			trackTitleView = null;
			// When not bound yet, the same play intent is used to bind, and onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerState();
			}
		}
	}

	/**
	 * The parameter is reused to hold the string resource id; any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String s = getString(type);
		return s;
	}

	/**
	 * Builds an empty template list, with folder, automatic source, saved shuffle mode, repeat off
	 * and the class name as id, and registers it with setLoadedPlaylist before the EXPAND intent
	 * is started. The intent passes the four track array ids and asks for a save after expanding.
	 * The spinner then runs until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86603_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio86603/radio_playlist_53";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio86603_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "FILES_RES_ID", R.array.Radio86603_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "TITLES_RES_ID", R.array.Radio86603_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "DESCRIPTIONS_RES_ID", R.array.Radio86603_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "TRACK_TYPES_RES_ID", R.array.Radio86603_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "FILENAME", "Radio86603_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		// Returns early until onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio86603);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Same autoplay rule as onServiceConnected: play only when the service is stopped, or
			// paused on another list, and clear the request either way.
			if (autoPlayTrack >= 0) {
				boolean isTrackPlaylistActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isTrackPlaylistActive) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean isTrackPlaylistActive = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isTrackPlaylistActive) {
					playTrack(0);
				}

				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A private preferences file shared by key name, holding PLAYLIST_MODE and REPEAT_MODE; it is
	 * separate from the activity-private preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The saved preference wins, then the activity's list, then the service, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreListPosition() {
		// Reads the listIndex that saveListPosition wrote, defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int val = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(val);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * True only when the service's list matches this activity's list; most control updates and all
	 * AudioServiceReceiver handling depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions grant the permission at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings request. Once granted, the stored action and track re-enter the
		// storage step, which may ask for a second permission; a refusal abandons the request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStorageAndSetRingtone(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Hands the list to the service and plays its current index, or 0 when there is no
			// list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
							: 0);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					String eventName = getEventName();
					String durableEventName = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio86603");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles based on getPlaylistMode: any mode other than SEQUENTIAL goes back to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing list or mode counts as OFF, so
				// the first press gives ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer in the list, are ignored.
		if (position >= 0) {
			playTrack(position);
			String eventName = getEventName();
			String durableEventName = getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio86603");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id the track position, which
		// onContextItemSelected decodes. An invalid position yields an empty menu. The track-info
		// entry needs a real item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isTelephonyAvailable()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86603_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean handleTheme = false;
		return handleTheme;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		boolean detailActivity = false;
		return detailActivity;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean toolbar = true;
		return toolbar;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track position as their item id and the action as their
		// group id, as added in onCreateContextMenu. An id of -1 means the item is not a track
		// entry.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			// Each handled group returns true after its case; unknown groups go to super.
			int group = item.getGroupId();
			switch (group) {
				// With settings writable the flow goes straight to the storage step; otherwise
				// write-settings is requested first. Both paths store the position for the later
				// callbacks.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Builds the same text as buildNowPlayingText, falling back to the app name when
				// it is empty, and sends it as plain text.
				case 4:
					if (shareAllowed) {
						Intent theIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String text = buildNowPlayingText(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(
											this, themeColor));
								}

								theIntent = new Intent("android.intent.action.SEND");
								theIntent.setType("text/plain");
								theIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (theIntent != null) {
							startActivity(theIntent);
						}
					}
					break;
				// Only records the item and shows progress dialog 3; onPrepareDialog for that
				// dialog starts the actual fetch.
				case 6:
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(position);
						if (item_ != null) {
							gettingTrackItem = item_;
							showDialog(3);
						}
					}
					break;
				// Download-then-play. The PLAY intent carries index, player type, playlist id,
				// manager prefix, title and a PendingIntent that reloads the playlist file, so
				// playback can start after the download completes.
				case 11:
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(position);
						if (item_ != null && item_.isDownloadable()) {
							if (!item_.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist p = playlist;
								String title = item_.title;
								Intent startIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
										null, this, AudioService.class);
								startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
								startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
								if (p != null) {
									startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", p.id);
								}

								startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio86603_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									startIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
								}

								Intent loadIntent = Radio86603_PlaylistManager.createLoadIntent(this, "Radio86603_playlist.json");
								// Each PendingIntent gets a fresh request code from
								// RequestCodes.next, because equal intents with equal request
								// codes would resolve to the same PendingIntent.
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								startIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
								if (autoPlayIntent != null) {
									// The bound cache service is called directly; otherwise the
									// same request is sent as a DOWNLOAD intent carrying the
									// autoplay extras.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(item_.uri, false, true, autoPlayIntent);
									} else {
										Intent intent_ = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent_.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item_.uri);
										intent_.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
										intent_.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent_);
									}

									String eventName = getEventName();
									String durableEventName = getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio86603");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
					break;
				// Download only; items that are not downloadable or are live streams are skipped.
				case 12:
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(position);
						if (item_ != null && item_.isDownloadable()) {
							if (!item_.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadDefault(item_.uri);
								} else {
									Intent intent_ = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent_.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item_.uri);
									intent_.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
									startService(intent_);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item_ = playlist.getItem(position);
						if (item_ != null) {
							audioCacheService.cancelDownload(item_.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					String eventName = getEventName();
					String durableEventName = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio86603");
					break;
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing.
				case 16:
					if (audioService != null) {
						boolean isTrackPlaylistActive = playlist != null
								&& playlist.matches(audioService.getPlaylist());
						if (isTrackPlaylistActive && playlist.isCurrentIndex(position)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent intent_ = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent_);
						}
					}
					break;
				case 17:
					if (audioService != null) {
						boolean isTrackPlaylistActive = playlist != null
								&& playlist.matches(audioService.getPlaylist());
						if (isTrackPlaylistActive && playlist.isCurrentIndex(position)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent intent_ = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent_);
						}
					}
					break;
				// Resets a track's saved progress to 0, stopping playback first when it is the
				// current track. The rows are redrawn only when something was changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean needsNotify = false;
						boolean isTrackPlaylistActive = playlist.matches(audioService.getPlaylist());
						if (isTrackPlaylistActive && playlist.isCurrentIndex(position)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}

							needsNotify = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							needsNotify = true;
						}

						if (needsNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem item_ = playlist.getItem(position);
						if (item_ != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item_.uri);
							} else {
								Intent intent_ = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent_.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item_.uri);
								startService(intent_);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the layout exists before any view is looked up.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86603_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// With NO_ID the inflated layout keeps its own root id; a failed inflation hides the
			// stub.
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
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

		// The list view is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

		// A non-null saved gettingTrackItem means a fetch was in flight; together with
		// showingTrackInfo it selects a zero age limit below.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				savedShowingTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent theIntent = getIntent();
		boolean autoPlay = false;
		if (theIntent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh creation, so recreation after
			// rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? theIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			autoPlay = theIntent.getBooleanExtra("fromNotification", false);
		}

		// A launch from a notification does not autoplay.
		autoPlayOnStart = savedInstanceState == null && !autoPlay;
		// When the manager is idle, an expandable list is loaded asynchronously with a one-day age
		// limit, or 0 when track info was showing or pending. Any other list is built directly
		// from the four arrays and shown at once.
		if (!Radio86603_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86603_track_types, R.array.Radio86603_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L
						: 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio86603/radio_playlist_53";
				Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Radio86603_track_files, R.array.Radio86603_track_titles,
						R.array.Radio86603_track_descriptions, R.array.Radio86603_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the list; the expandable flag
			// is recomputed only on a fresh creation, and the spinner resumes if expansion is
			// running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86603_track_types, R.array.Radio86603_track_files);
			}

			if (Radio86603_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts with the theme-derived tint; onToolbarSwatchReady may replace it later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(cancelListener).create();
				break;
			case 3:
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				String msg = getString(R.string.getting_track_info);
				progDialog.setMessage(msg);
				progDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener modalityListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// With no task running, cancelling only dismisses the progress dialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				};
				progDialog.setOnCancelListener(modalityListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean notInDrawer = true;
		return super.onCreateOptionsMenu(inflater, menu, notInDrawer);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The list position is saved first so refreshList can scroll back after the expanded
			// list arrives.
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String durableEventName = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio86603");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text, unless it is empty or equals no_track, and
			// appends the uri of a remote current item. Example: now playing "Show", remote uri
			// "s1" gives listening_to("Show") + " s1". Without a track, the playlist's current
			// item is used, and then the app name.
			case R.id.share:
				handled = true;
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += track.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent theIntent = new Intent("android.intent.action.SEND");
				theIntent.setType("text/plain");
				theIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(theIntent);
				break;
			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position when the activity is recreated.
		saveListPosition();
		configurationChanging = false;
	}

	/** Fills dialog 2 from the trackInfo fields; onPrepareDialog does it for dialog 2. */
	void updateTrackInfoUi() {
				// Copies the trackInfo fields into dialog 2 while it is marked showing. The title
				// always shows, with a fallback text. Artist, album, year, stream block and
				// description each show their heading, rule and text only when non-empty, and hide
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					final ScrollView scrollView;
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the content
							// height is known, and it happens only when a description is present.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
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

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem item;
		switch (id) {
			case 2:
				updateTrackInfoUi();
				break;
			case 3:
				item = gettingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							gettingTrackItem = item;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(item, info);
								}

								public void onError(String html, int code) {
									// Only missing or bad pages record the uri, so other errors
									// are retried on the next request.
									if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
										lastBadHtml = html;
									}
									infoTask = null;
									gettingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public final void run() {
												removeDialog(3);
												showToast(getString(R.string.getting_info_error));
											}
										});
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						} else {
							// A stream that failed before gets the placeholder info immediately,
							// without a network request.
							showTrackInfo(item, StreamInfo.unknown());
						}
					} else {
						gettingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo trackInfo) {
								// A null trackInfo (tags not readable) is the failure case.
								if (trackInfo == null) {
									populateInfoFailed();
									return;
								}
								new Radio86603TrackInfoCallback(Radio86603.this, item).onTrackInfo(trackInfo);
							}

							public void populateInfoFailed() {
								infoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											showToast(getString(R.string.getting_info_error));
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;

							try {
								String assetName = item.uri;
								// Asset names are prefixed with the playlist folder, or the
								// default folder when there is no playlist. Example: "a.mp3" in
								// folder "F" opens "F/a.mp3".
								String folderName = playlist != null ? playlist.folder : "Radio86603/radio_playlist_53";
								if (folderName != null && !"".equals(folderName)) {
									assetName = folderName + "/" + assetName;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											showToast(getString(R.string.getting_info_error,
													item.title));
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case 1:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio86603_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Reads the player type preference, binds the player service with a START intent and the
		// cache service, registers the receivers, and finally refreshes the controls in case the
		// service is already connected.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceStarting keeps a second bind from being issued while the first is still pending.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// bindService returns false when the service cannot be bound; the flag then stays
			// false and the next onStart retries.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Player broadcasts on state, now-playing text, position, track change and errors.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Results of the playlist manager's load, expand and save requests.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when expandable and when the manager is not already saving or
		// expanding it.
		if (playlistIsExpandable && !Radio86603_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The time text is left visible when blinking stops, so the next start does not begin
		// hidden.
		if (blinkScheduler != null) {
			blinkScheduler.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// serviceStarting covers a bind that has not connected yet, which still needs unbinding.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			audioCacheService = null;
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

		// Cached views are dropped so they are looked up again, and updatePlayerState resets the
		// title on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int tint) {
		// A vibrant colour of -1 means no swatch colour, so the controls keep their background;
		// tint -1 makes applyToolbarTheme use the theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(tint);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startRefreshAnimation() {
		// The refresh item's expanded action view serves as the spinner; without the item, the
		// request is deferred to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Also cancels a deferred start.
		startProgressWhenReady = false;
	}

	private void updatePlayerState() {
		// Acts only while the service plays this list. Without a track the time reads 0:00. With a
		// track it shows the title when the view is not cached yet, shows the position or 0:00 for
		// -1, and schedules progressRunnable a second later.
		boolean playing = false;
		if (audioService != null && isPlaylistActive()) {
			playing = audioService.hasTrack();
			if (!playing) {
				setTimeText("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String text = "";
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					text = TimeFormatter.format(currentPos);
					setTimeText(text);
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps only one pending tick, however often this method runs.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}

			// The buttons follow isPlaying, so a loaded but paused track shows play.
			playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private void savePlaylist() {
		// Registers the current list with the manager before sending SAVE, using the same file
		// name as loading.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.action.SAVE", null, this, Radio86603_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "FILENAME", "Radio86603_playlist.json");
		Radio86603_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Once a second while playing, updates the seek bar and time text from the service position,
	 * showing 0:00 for -1, and reschedules itself on whichever view it updated; it stops once the
	 * service is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackTime = audioService.getPosition();
					String text;
					if (trackTime != -1) {
						seekBar.setProgress(trackTime);
						text = TimeFormatter.format(trackTime);
						setTimeText(text);
					} else {
						seekBar.setProgress(trackTime);
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int trackTime = audioService.getPosition();
					String text;
					if (trackTime != -1) {
						text = TimeFormatter.format(trackTime);
						setTimeText(text);
					} else {
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}

			}
		}
	};
	/**
	 * Each run flips the time text between visible and invisible; it is started while paused and
	 * stopped on play, prepare and stop, and in onStop, where the text is made visible again.
	 */
	private Blinker blinkScheduler = new Blinker(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				if (progressVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				progressVisible = !progressVisible;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the player state for every
	 * playlist item, stopping early if cancelled. It returns whether anything changed, so
	 * onPostExecute redraws rows only when needed. activity must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86603 activity;


		@Override
		protected final Object doInBackground(Object[] arg0) {
			Playlist p = activity.playlist;
			boolean userAdded = false;
			if (p != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				if (activity.audioService != null) {
					boolean inPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this list is not active, the comparison target is AudioItem.empty()
					// instead of the service's current item.
					AudioItem pos = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean current = item.isSameAs(pos);
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								boolean exists;
								// A record flagged as cached but with its file gone loses the
								// flag; a DOWNLOADED record gets the flag when the file exists and
								// is reset to NONE otherwise.
								if (cacheItem.cached) {
									exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (!exists) {
										activity.audioCacheService.setItemFlag(path, false);
										userAdded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (exists) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}

									userAdded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading only on Wi-Fi, and only when
								// downloadable and not live.
								if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!inPlaylist || !current)) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									userAdded = true;
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (inPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}

									userAdded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									userAdded = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								boolean exists;
								if (cacheItem.cached) {
									exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (!exists) {
										activity.audioCacheService.setItemFlag(path, false);
										userAdded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
									if (exists) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}

									userAdded = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return userAdded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean userAdded = (Boolean) result;
			// A cancelled task never touches the list view.
			if (!isCancelled()) {
				if (userAdded && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives broadcast messages from service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast unless the service's list is this activity's list.
			String action = intent.getAction();
			boolean active = isPlaylistActive();
			if (!active) {
				return;
			}

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra(
						"net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown name makes valueOf throw.
				AudioService.PlaybackState state_ = AudioService.PlaybackState.valueOf(newState);
				switch (state_) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkScheduler != null) {
							blinkScheduler.start();
						}
						break;
					case Playing:
						updatePlayerState();
						updatePlayPauseButtons(true);
						if (blinkScheduler != null && timeCurrentView != null) {
							blinkScheduler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							String statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}

						updatePlayPauseButtons(true);
						if (blinkScheduler != null && timeCurrentView != null) {
							blinkScheduler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkScheduler != null && timeCurrentView != null) {
							blinkScheduler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is blanked, unless it is unset or already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
				}

				// Rows are redrawn after any state change so their status indicators follow.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int pos = intent.getIntExtra(
							"net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String text = TimeFormatter.format(pos);
					setTimeText(text);
				} else {
					int pos = intent.getIntExtra(
							"net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(pos);
					setTimeText(text);
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the player is stopped and the title shows
				// anything other than no_track, the new text is blanked. Example: stopped, title
				// "Song", text "Song" gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					boolean playerStopped = audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
					if (playerStopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it as it was.
				String errorMsg = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final Playlist newPlaylist;
				// Computed before the field is replaced: the service follows the new list when it
				// has none or holds one matching the old list.
				boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The saved repeat mode, default OFF, and the shuffle mode are applied to the
				// loaded list so the user's choices survive reloading.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Radio86603_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The freshly loaded list is saved back through the manager.
					savePlaylist();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlayerState();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkScheduler != null) {
							blinkScheduler.start();
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else {
				String statusMsg;
				boolean updateTheService;
				if ("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Handles an expanded list like a loaded one, except that it is not saved
					// again here, since the expand request asked for a save; the spinner stops.
					updateTheService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					Playlist newPlaylist = Radio86603_PlaylistManager.getLoadedPlaylist();
					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();
						if (updateTheService) {
							audioService.setPlaylist(playlist);
							audioService.playerType = AudioManager.STREAM_MUSIC;
						}
					}

					stopRefreshAnimation();
				} else if ("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					;
				} else if ("net.mivorio.dev278432.app406510.Radio86603.PlaylistManager.broadcast.ERROR".equals(action)) {
					statusMsg = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra" + "." + "STATUS");
					if (statusMsg != null) {
						// Only ERROR_EXPANDING stops the spinner; other statuses leave the display
						// as it is.
						PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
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
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
